/*
 * Contract for releasing archive box numbers, given a list of box ids.
 */
package kd.eafc.common.service;

import java.util.List;

public interface ICustomArcMetaGen {

    /**
     * 回收盒号
     */
    void removeArchiveBoxNums(List<Long> boxIds);
}
