/*
 * Invoice archive record; the loader reads its data straight from eafc_invoice.
 */
package kd.eafc.common.dto.archive;

/**
 * 发票(eafc_invoice)
 */
public class ArcInvoiceDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;

    public ArcInvoiceDto(Long id) {
        super(id);
    }
}
