// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

/**
 * What a list query reads: entity, selected fields, filters, order, and the fields summed in the footer; and
 * whether the query is for all rows (select-all) rather than one page. A plain value holder filled by the list.
 */
public class QueryBuilder {

    private String entityName;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<QFilter>();
    private String orderBy;
    private boolean selectedAllRows;
    private List<ListField> sumFields = new ArrayList<ListField>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public void setFilters(QFilter[] filters) {
        this.filters = new ArrayList<QFilter>();
        if (filters != null) {
            for (QFilter filter : filters) {
                this.filters.add(filter);
            }
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields == null ? new ArrayList<ListField>() : sumFields;
    }
}
