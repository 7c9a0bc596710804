// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** One column of a list grid (see {@link ListColumn}). */
public interface IListColumn extends IListColumnConfig {

    String getKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    /** Sort setting of the column header: a SortType name (e.g. "NotOrder"). */
    String getOrder();

    void setOrder(String order);

    boolean isFixed();

    void setFixed(boolean fixed);

    int getSeq();

    void setSeq(int seq);
}
