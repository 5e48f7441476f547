/*
 * Maps keys in recognised invoice data to invoice card control keys and decides which controls an
 * invoice type shows. Three insertion-ordered tables (base, VAT, travel) are filled once in the
 * static block. getInvoiceField copies the base table and merges in the table that matches the
 * type, and getAllInvoiceField unions the control keys of all three. encryptField decides whether
 * a control is masked, and encrypt does the masking.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.eafc.common.enums.InputInvoiceTypeEnum;

/**
 * 发票卡片字段: 识别数据的键 -> 卡片控件标识
 */
public class InvoiceCollectField {

    /**
     * Insertion-ordered, so fields come out in the order they are put in the static block; only
     * the static block writes to these tables.
     */
    private static final Map<String, String> BASE_FIELDS = new LinkedHashMap<>();

    private static final Map<String, String> VAT_FIELDS = new LinkedHashMap<>();

    private static final Map<String, String> TRAVEL_FIELDS = new LinkedHashMap<>();

    /**
     * 脱敏显示的控件
     */
    private static final Set<String> ENCRYPT_FIELDS = new LinkedHashSet<>(Arrays.asList("eafc_inv_passenger_name"));

    static {
        BASE_FIELDS.put("invoice_code", "eafc_inv_invoice_code");
        BASE_FIELDS.put("invoice_no", "eafc_inv_invoice_no");
        BASE_FIELDS.put("invoice_date", "eafc_inv_invoice_date");
        BASE_FIELDS.put("total_amount", "eafc_inv_total_amount");
        VAT_FIELDS.put("amount", "eafc_inv_amount");
        VAT_FIELDS.put("tax_amount", "eafc_inv_tax_amount");
        VAT_FIELDS.put("seller_name", "eafc_inv_seller_name");
        VAT_FIELDS.put("buyer_name", "eafc_inv_buyer_name");
        TRAVEL_FIELDS.put("passenger_name", "eafc_inv_passenger_name");
    }

    /**
     * Union of all control keys in table order; the LinkedHashSet drops a key that appears in more
     * than one table.
     */
    public static Set<String> getAllInvoiceField() {
        Set<String> fields = new LinkedHashSet<>(BASE_FIELDS.values());
        fields.addAll(VAT_FIELDS.values());
        fields.addAll(TRAVEL_FIELDS.values());
        return fields;
    }

    /**
     * 发票类型要显示的字段
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        // Works on a copy, so callers that change the result never alter the shared static tables.
        Map<String, String> fields = new LinkedHashMap<>(BASE_FIELDS);
        // equals on the Long code means a null invoiceType matches no branch and gets only the
        // base fields.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            fields.putAll(VAT_FIELDS);
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode().equals(invoiceType)) {
            fields.putAll(TRAVEL_FIELDS);
        }
        // The range 26..29 covers all four electronic types, so each also gets layout file URL
        // fields; example: type 27 adds pdf_url -> eafc_tax_pdf_url_27, plus the ofd and xml
        // pairs.
        if (invoiceType != null && invoiceType >= InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                && invoiceType <= InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode()) {
            // 数电票的版式文件(pdf/ofd/xml)
            for (String fileType : new String[]{"pdf", "ofd", "xml"}) {
                fields.put(fileType + "_url", "eafc_tax_" + fileType + "_url_" + invoiceType);
            }
        }
        return fields;
    }

    public static List<String> getAmountField() {
        return Arrays.asList("amount", "tax_amount", "total_amount");
    }

    /**
     * 控件是否脱敏显示(不允许编辑时)
     */
    public static Boolean encryptField(String controlKey, Boolean editAllowFlag) {
        // A null flag counts as not allowed, so the passenger name control is masked; controls not
        // in ENCRYPT_FIELDS are never masked.
        return !Boolean.TRUE.equals(editAllowFlag) && ENCRYPT_FIELDS.contains(controlKey);
    }

    /**
     * 保留首字符, 其余以 * 代替
     */
    public static String encrypt(String value) {
        // Null, empty and one-character values come back as they are; example: a three-character
        // name becomes its first character followed by **.
        if (value == null || value.length() <= 1) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.substring(0, 1));
        for (int i = 1; i < value.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }
}
