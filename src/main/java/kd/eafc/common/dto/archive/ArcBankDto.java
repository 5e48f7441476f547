/*
 * Bank receipt archive record, identified only by its id like every ArcBaseDto subtype.
 */
package kd.eafc.common.dto.archive;

/**
 * 银行回单
 */
public class ArcBankDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;

    public ArcBankDto(Long id) {
        super(id);
    }
}
