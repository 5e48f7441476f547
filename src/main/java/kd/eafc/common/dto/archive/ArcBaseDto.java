/*
 * Base for archive DTOs: a fixed id, plus the loaded record and a relation flag that only code in
 * this package can set.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案记录: id 和加载后的数据(queryObj)
 */
public class ArcBaseDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;

    private DynamicObject queryObj;

    /**
     * 是否有上下游关联单据
     */
    private boolean relation;

    public ArcBaseDto(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * 加载后的数据, 记录不存在时为 null
     */
    public DynamicObject getQueryObj() {
        return queryObj;
    }

    void setQueryObj(DynamicObject queryObj) {
        this.queryObj = queryObj;
    }

    public boolean isRelation() {
        return relation;
    }

    void setRelation(boolean relation) {
        this.relation = relation;
    }

    /**
     * Equal only for the same concrete class and id, so a bill and a voucher that share an id stay
     * distinct in sets; the loaded record plays no part.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(id, ((ArcBaseDto) o).id);
    }

    @Override
    public int hashCode() {
        // Includes the class name so the hash agrees with equals across subtypes.
        return Objects.hash(getClass().getName(), id);
    }
}
