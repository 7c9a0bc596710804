package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.operate.FormOperate;

/**
 * The mark of a batch operation that the list invokes a second time (task and person deletes): the lock is
 * taken only on the first run, so the mark must hold for the listed operations only, and be gone once removed.
 */
class SocialInsuranceCalHelperTest {

    @Test
    void secondDeleteBatchMarkIsSetTestedAndRemovedPerOperation() {
        // Only this operation key is listed, so the mark is honoured for it and for no other.
        List<String> opKeys = Collections.singletonList("donothing_delete");
        FormOperate operate = new FormOperate("donothing_delete");
        // A fresh option carries no mark, so the first run is not treated as the second.
        assertFalse(SocialInsuranceCalHelper.isSecondDeleteBatch(operate.getOption(), opKeys, "donothing_delete"));

        SocialInsuranceCalHelper.setSecondDeleteBatch(operate.getOption());
        assertTrue(SocialInsuranceCalHelper.isSecondDeleteBatch(operate.getOption(), opKeys, "donothing_delete"));
        // The mark sits on the option, but it only counts when the asked key is listed.
        assertFalse(SocialInsuranceCalHelper.isSecondDeleteBatch(operate.getOption(), opKeys, "donothing_audit"));

        // Removing through an operate whose key is not listed must leave the mark in place.
        SocialInsuranceCalHelper.removeSecondDeleteBatchKey(new FormOperate("donothing_audit"), opKeys);
        assertTrue(SocialInsuranceCalHelper.isSecondDeleteBatch(operate.getOption(), opKeys, "donothing_delete"));
        SocialInsuranceCalHelper.removeSecondDeleteBatchKey(operate, opKeys);
        assertFalse(SocialInsuranceCalHelper.isSecondDeleteBatch(operate.getOption(), opKeys, "donothing_delete"));
    }
}
