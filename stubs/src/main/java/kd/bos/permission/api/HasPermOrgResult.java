// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The organisations a user has a permission in: all of them, or the listed org ids. */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<Long>() : hasPermOrgs;
    }

    /** True when the permission holds in every organisation (then {@link #getHasPermOrgs()} is not a limit). */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** Ids of the organisations the permission holds in (meaningful when not all). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
