// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** One column of a list grid (see {@link ListColumn}). */
public interface IListColumn extends IListColumnConfig {

    String getKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    void setOrder(String order);

    void setFixed(boolean fixed);

    void setSeq(int seq);
}
