// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

/** Base-data services of a form's model. */
public interface IBaseDataService {

    /** The filter on a base-data entity that keeps the rows an organisation may use. */
    QFilter getBaseDataFilter(String entityNumber, Long orgId);
}
