// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The ordered properties of a type, also looked up by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private transient Map<String, IDataEntityProperty> byName;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props) {
        super(props);
    }

    /** The property of this name, or null. */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        Map<String, IDataEntityProperty> index = byName;
        if (index == null || index.size() != size()) {
            index = new HashMap<String, IDataEntityProperty>();
            for (IDataEntityProperty p : this) {
                index.put(p.getName(), p);
            }
            byName = index;
        }
        IDataEntityProperty p = index.get(name);
        if (p != null && name.equals(p.getName())) {
            return p;
        }
        // the index may be stale after a replacement; fall back to a scan
        for (IDataEntityProperty q : this) {
            if (name.equals(q.getName())) {
                byName = null;
                return q;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    @Override
    public IDataEntityProperty set(int index, IDataEntityProperty element) {
        byName = null;
        return super.set(index, element);
    }

    @Override
    public IDataEntityProperty remove(int index) {
        byName = null;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        byName = null;
        return super.remove(o);
    }

    @Override
    public void clear() {
        byName = null;
        super.clear();
    }
}
