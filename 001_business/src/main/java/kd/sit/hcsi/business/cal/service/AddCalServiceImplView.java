/*
 * Same formal calculation, opKey and lock as AddCalServiceImpl, except that calType is overwritten
 * with "2" after the parent constructor.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 正式算薪--新视图模式
 *
 * </p>
 */
public class AddCalServiceImplView extends AddCalServiceImpl {

    /**
     * 构造器初始化基础数据
     *
     * @param pageId
     * @param periodIdSet
     * @param insuredCompanyIdSet
     */
    public AddCalServiceImplView(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "2";
    }

}
