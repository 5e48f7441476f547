/*
 * Holds the archives opened in one view request and loads their records and related data. The
 * voucher or bill list is filled with id-only DTOs, then loadData loads each record and walks
 * relation tables to attach linked bills, invoices, bank receipts and custom business records.
 * getCacheBase64 serialises the whole graph, including whatever records have been loaded by then.
 * The busNum passed to the constructor decides whether ids are invoice ids (FP) and also filters
 * the custom business relations.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 一次调阅的档案数据: 凭证(或按凭证展示的档案)、单据, 以及 loadData 加载的关联数据
 */
public class ArcCollectionDataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String BASE_BILL = "eafc_base_bill";

    private static final String INVOICE = "eafc_invoice";

    /**
     * 业务类型编码: DY 单据, FP 发票(id 为 eafc_invoice 的 id), 其他按凭证
     */
    private final String busNum;

    private final List<ArcVoucherDto> voucherDtoList = new ArrayList<>();

    private final List<ArcBillDto> billDtoList = new ArrayList<>();

    public ArcCollectionDataDto(String busNum) {
        this.busNum = busNum;
    }

    public List<ArcVoucherDto> getVoucherDtoList() {
        return voucherDtoList;
    }

    public List<ArcBillDto> getBillDtoList() {
        return billDtoList;
    }

    /**
     * Serialises everything reachable from this object, so after loadData the result carries the
     * loaded records, and before it only the ids.
     */
    public String getCacheBase64() {
        return SerializationUtils.serializeToBase64(this);
    }

    /**
     * 加载各档案的数据和关联的单据、发票、回单、自定义业务
     */
    public void loadData() {
        for (ArcVoucherDto voucherDto : voucherDtoList) {
            // For FP the id is an invoice id, so the invoice is loaded directly and no relation
            // lookups are done.
            if ("FP".equals(busNum)) {
                voucherDto.setQueryObj(BusinessDataServiceHelper.loadSingle(voucherDto.getId(), INVOICE));
                continue;
            }
            loadRecord(voucherDto, null);
            Long id = voucherDto.getId();
            for (Long billId : relIds("eafc_voucher_bill", "eafc_voucherid", id, "eafc_billid")) {
                ArcBillDto billDto = new ArcBillDto(billId);
                // A bill whose record cannot be found is skipped together with its relations.
                if (loadRecord(billDto, "eafc_bill")) {
                    loadBillRelations(billDto);
                    voucherDto.getVoucherBills().add(billDto);
                }
            }
            // Invoices are added even when eafc_invoice has no row for the id, which leaves their
            // queryObj null.
            addInvoices(voucherDto.getVoucherInvoices(), relIds("eafc_voucher_invoice", "eafc_voucherid", id, "eafc_invoiceid"));
            addRecords(voucherDto.getVoucherBanks(), relIds("eafc_voucher_bank_receipt", "eafc_voucherid", id, "eafc_bankreceiptid"),
                    ArcBankDto::new, "eafc_bank_receipt");
            // Custom business children are matched on both the parent id and this busNum, and rows
            // whose child key is 0 are excluded.
            QFilter cusFilter = new QFilter("fpy_parent_pk", "=", id).and("fpy_parent_busnum", "=", busNum)
                    .and("fpy_child_pk", "!=", 0L);
            for (DynamicObject row : QueryServiceHelper.query("fpy_business_relation", "fpy_child_pk", cusFilter.toArray())) {
                ArcCustomBusDto cusDto = new ArcCustomBusDto(row.getLong("fpy_child_pk"));
                if (loadRecord(cusDto, null)) {
                    // The business type code is read from the loaded record's business number.
                    cusDto.setBusinessType(cusDto.getQueryObj().getString("eafc_business.number"));
                    voucherDto.getCustomBuss().add(cusDto);
                }
            }
        }
        // Bill-view archives get their own invoices and bank receipts but no custom business
        // records.
        for (ArcBillDto billDto : billDtoList) {
            loadRecord(billDto, "eafc_bill");
            loadBillRelations(billDto);
        }
    }

    /**
     * A bill's bank receipts come from the same relation table as a voucher's, matched on the bill
     * id column instead.
     */
    private void loadBillRelations(ArcBillDto billDto) {
        Long id = billDto.getId();
        addInvoices(billDto.getBillInvoices(), relIds("eafc_bill_invoice", "eafc_billid", id, "eafc_invoiceid"));
        addRecords(billDto.getBillBanks(), relIds("eafc_voucher_bank_receipt", "eafc_billid", id, "eafc_bankreceiptid"),
                ArcBankDto::new, "eafc_bank_receipt");
    }

    /**
     * Invoices are loaded straight from eafc_invoice and do not go through the business type
     * lookup in loadRecord.
     */
    private static void addInvoices(Set<ArcInvoiceDto> invoices, List<Long> ids) {
        for (Long invoiceId : ids) {
            ArcInvoiceDto invoiceDto = new ArcInvoiceDto(invoiceId);
            invoiceDto.setQueryObj(BusinessDataServiceHelper.loadSingle(invoiceId, INVOICE));
            invoices.add(invoiceDto);
        }
    }

    /**
     * creator builds the DTO type (for example ArcBankDto::new), and only DTOs whose record loads
     * are kept.
     */
    private static <T extends ArcBaseDto> void addRecords(Set<T> dtos, List<Long> ids, Function<Long, T> creator,
            String defaultEntity) {
        for (Long recordId : ids) {
            T dto = creator.apply(recordId);
            if (loadRecord(dto, defaultEntity)) {
                dtos.add(dto);
            }
        }
    }

    /**
     * 关系表中 keyField = id 的行的 valueField(非 0)
     */
    private static List<Long> relIds(String relEntity, String keyField, Long id, String valueField) {
        // Keeps first-seen order and drops repeats; example: rows 5, 3, 5 give [5, 3].
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter(keyField, "=", id).and(valueField, "!=", 0L);
        for (DynamicObject row : QueryServiceHelper.query(relEntity, valueField, filter.toArray())) {
            Long value = row.getLong(valueField);
            if (!ids.contains(value)) {
                ids.add(value);
            }
        }
        return ids;
    }

    /**
     * 按业务类型的档案实体(eafc_business.eafc_billid, 没有时 defaultEntity)加载记录, 否则用 eafc_base_bill 的记录;
     * 返回是否找到
     */
    private static boolean loadRecord(ArcBaseDto dto, String defaultEntity) {
        Long id = dto.getId();
        DynamicObject base = BusinessDataServiceHelper.loadSingle(id, BASE_BILL);
        // The entity configured on the record's business type decides where the full record lives.
        String formId = base == null ? null : base.getString("eafc_business.eafc_billid");
        if (StringUtil.isBlank(formId)) {
            formId = defaultEntity;
        }
        // No second load when the entity is the base table itself or no entity is known; example:
        // no base row and defaultEntity eafc_bill means the id is loaded from eafc_bill.
        DynamicObject obj = formId == null || BASE_BILL.equals(formId) ? null : BusinessDataServiceHelper.loadSingle(id, formId);
        // Falls back to the base record when the business entity has no row for this id.
        dto.setQueryObj(obj != null ? obj : base);
        if (dto.getQueryObj() == null) {
            return false;
        }
        // The relation flag is true if the id is on either the downstream or the upstream side of
        // any bill relation row.
        QFilter relFilter = new QFilter("eafc_billid", "=", id).or(new QFilter("eafc_upper_billid", "=", id));
        dto.setRelation(QueryServiceHelper.exists("eafc_bill_relation", relFilter.toArray()));
        return true;
    }
}
