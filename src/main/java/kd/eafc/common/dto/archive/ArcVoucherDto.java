/*
 * Voucher archive, or any archive shown in voucher form, with four insertion-ordered sets: linked
 * bills, invoices, bank receipts and custom business records. The loader fills the sets through
 * the live references the getters return, and a second DTO of the same class and id is dropped.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 凭证(及按凭证展示的其他档案)和关联的单据、发票、回单、自定义业务
 */
public class ArcVoucherDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;

    private final Set<ArcBillDto> voucherBills = new LinkedHashSet<>();

    private final Set<ArcInvoiceDto> voucherInvoices = new LinkedHashSet<>();

    private final Set<ArcBankDto> voucherBanks = new LinkedHashSet<>();

    private final Set<ArcCustomBusDto> customBuss = new LinkedHashSet<>();

    public ArcVoucherDto(Long id) {
        super(id);
    }

    public Set<ArcBillDto> getVoucherBills() {
        return voucherBills;
    }

    public Set<ArcInvoiceDto> getVoucherInvoices() {
        return voucherInvoices;
    }

    public Set<ArcBankDto> getVoucherBanks() {
        return voucherBanks;
    }

    public Set<ArcCustomBusDto> getCustomBuss() {
        return customBuss;
    }
}
