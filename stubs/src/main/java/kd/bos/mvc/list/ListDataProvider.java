// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;

/**
 * Reads the rows of a list page and its footer sums. The list gives it its query (see {@link QueryBuilder}); a
 * plug-in may replace it with a subclass (BeforeCreateListDataProviderArgs) that post-processes the rows. Running
 * the query for the list belongs to the view side (issue 5).
 */
public class ListDataProvider {

    private QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The filters of the list query. */
    public List<QFilter> getQFilters() {
        return new ArrayList<QFilter>(Arrays.asList(queryBuilder.getFilters()));
    }

    /** Rows start .. start+limit-1 of the list query. */
    public DynamicObjectCollection getData(int start, int limit) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }

    /** Footer sums of the summed fields over all rows of the query. */
    public List<SummaryResult> getSummaryResults() {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }

    /** Number of rows of the list query. */
    public int getRealCount() {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
