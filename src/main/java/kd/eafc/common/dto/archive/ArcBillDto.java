/*
 * Bill archive with its linked invoices and bank receipts; the insertion-ordered sets are filled
 * through the returned references and drop a second DTO with the same id.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 单据档案及其发票、回单
 */
public class ArcBillDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;

    private final Set<ArcInvoiceDto> billInvoices = new LinkedHashSet<>();

    private final Set<ArcBankDto> billBanks = new LinkedHashSet<>();

    public ArcBillDto(Long id) {
        super(id);
    }

    public Set<ArcInvoiceDto> getBillInvoices() {
        return billInvoices;
    }

    public Set<ArcBankDto> getBillBanks() {
        return billBanks;
    }
}
