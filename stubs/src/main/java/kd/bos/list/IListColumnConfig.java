// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** The configuration side of a list column: which list field it shows. */
public interface IListColumnConfig {

    String getListFieldKey();

    void setListFieldKey(String listFieldKey);
}
