package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant.EntityStatus;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    private static final List<String> imageSysList = Arrays.asList("1","2");

    private void getBillTree(FilterDto filterDto, ArcBillDto arcBillDto, TreeNode root, String id, List<String> showNodeIds) {
        TreeNode billAppend = new TreeNode(root.getId(), id + "billAppend", "单据-附件");
        TreeNode billInvoice = new TreeNode(root.getId(), id + "billInvoice", "单据-发票");
        TreeNode billImage = new TreeNode(root.getId(), id + "billImage", "单据-影像");
        TreeNode billBank = new TreeNode(root.getId(), id + "billBank", "单据-回单");
        showNodeIds.add(id + "billAppend");
        showNodeIds.add(id + "billInvoice");
        showNodeIds.add(id + "billImage");
        showNodeIds.add(id + "billBank");
        // 依次构建附件、发票、影像、回单树
        List<TreeNode> billAppendList = new ArrayList<>();
        List<TreeNode> billinvoiceList = new ArrayList<>();
        List<TreeNode> billImageList = new ArrayList<>();
        List<TreeNode> billBankList = new ArrayList<>();
        getbillinfo(filterDto, arcBillDto, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);
        if (billAppendList.size() > 0) {
            root.addChild(billAppend);
            billAppend.setText(String.format("%s (%s)", "单据-附件", billAppendList.size()));
            billAppend.addChildren(billAppendList);
            for (TreeNode treeNode : billAppendList) {
                treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billinvoiceList.size() > 0) {
            root.addChild(billInvoice);
            billInvoice.setText(String.format("%s (%s)", "单据-发票", billinvoiceList.size()));
            billInvoice.addChildren(billinvoiceList);
            for (TreeNode treeNode : billinvoiceList) {
                treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billImageList.size() > 0) {
            root.addChild(billImage);
            billImage.setText(String.format("%s (%s)","单据-影像", billImageList.size()));
            billImage.addChildren(billImageList);
            for (TreeNode treeNode : billImageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billBankList.size() > 0) {
            root.addChild(billBank);
            billBank.setText(String.format("%s (%s)","单据-回单", billBankList.size()));
            billBank.addChildren(billBankList);
            for (TreeNode treeNode : billBankList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    private void getBillImageInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billImageList, TreeNode billImage) {
        DynamicObject billObj = arcBillDto.getQueryObj();
        if (filterDto.isNotMakeFileShow("单据-影像")){
            return;
        }
        List<DynamicObject> collectList = billObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {return;}
        String file_source = collectList.get(0).getString("eafc_file_source");
        if ("1".equals(file_source)) {
            // 文件来源为1时取单据关联的票据
            Set<ArcInvoiceDto> invoiceListCollect = arcBillDto.getBillInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, billImage, billImageList);
        }
        // 只取影像数据
        getImageFileTreeNode(billObj, collectList, billImage, billImageList);
    }

    private void getBillBankInfo(FilterDto filterDto,ArcBillDto arcBillDto, List<TreeNode> billBankList, TreeNode billBank) {
        // 判断是否隐藏该类别
        if (filterDto.isNotMakeFileShow("单据-回单")){
            return;
        }
        DynamicObject billObj = arcBillDto.getQueryObj();
        QFilter[] bankFilter = {new QFilter("eafc_billid", "=", billObj.get("id")), new QFilter("eafc_bankreceiptid", "!=", 0L)};
        Set<ArcBankDto> billBanks = arcBillDto.getBillBanks();
        int index = 0;
        for (ArcBankDto arcBankDto : billBanks) {
            DynamicObject bankObject = arcBankDto.getQueryObj();
            DynamicObjectCollection entryFile = bankObject.getDynamicObjectCollection("eafc_entryfile");
            if (!entryFile.isEmpty()) {
                DynamicObject firstEntryFile = entryFile.get(0);
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(firstEntryFile.getString("id"), null, "getBillBankInfo");
                int eafcEntityStatus = bankObject.getInt("eafc_entity_status");
                String text = bankObject.getDynamicObjectCollection("eafc_entryfile").stream()
                        .filter(file -> file.getInt("eafc_filetype") == 1)
                        .findFirst()
                        .map(file -> file.getString("eafc_sign"))
                        .orElse(null);
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                }
                TreeNode bankNode = new TreeNode(billBank.getId(), createNodeId(firstEntryFile.getString("id")), text);
                bankNode.setData(dto);
                bankNode.setType(FileViewTreeEnum.BILL_BANK.getType());
                billBankList.add(bankNode);
                index++;
            }

        }
    }

    /**
     * 获取凭证树
     */
    private void getVoucherTree(FilterDto filterDto, ArcVoucherDto arcVoucherDto, TreeNode voucherCover, String id, List<String> showNodeIds) {
        // 构建单据树
        List<TreeNode> billList = new ArrayList<>();
        getbillinfo(filterDto, arcVoucherDto, billList, voucherCover, showNodeIds);
        if (billList.size() > 0) {
            voucherCover.addChildren(billList);
            for (TreeNode treeNode : billList) {
                treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建回单树
        TreeNode bank = new TreeNode(voucherCover.getId(), id + "bank", "凭证-回单");
        List<TreeNode> bankList = new ArrayList<>();
        getBank(filterDto, arcVoucherDto, bankList, bank);
        if (bankList.size() > 0) {
            voucherCover.addChild(bank);
            bank.addChildren(bankList);
            bank.setText("凭证-回单" + " (" + bankList.size() + ")");
            for (TreeNode treeNode : bankList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建发票树
        TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), id + "voucherInvoice", "凭证-发票");
        List<TreeNode> voucherinvoiceList = new ArrayList<>();
        getVoucherInvoice(filterDto,arcVoucherDto, voucherinvoiceList, voucherInvoice);
        if (voucherinvoiceList.size() > 0) {
            voucherCover.addChild(voucherInvoice);
            voucherInvoice.addChildren(voucherinvoiceList);
            voucherInvoice.setText("凭证-发票" + " (" + voucherinvoiceList.size() + ")");
            for (TreeNode treeNode : voucherinvoiceList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建附件树
        TreeNode append = new TreeNode(voucherCover.getId(), id + "voucherAppend", "凭证-附件");
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(filterDto, arcVoucherDto, appendList, append);
        if (appendList.size() > 0) {
            voucherCover.addChild(append);
            append.addChildren(appendList);
            append.setText("凭证-附件" + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建影像树
        TreeNode image = new TreeNode(voucherCover.getId(), id + "voucherImage", "凭证-影像");
        List<TreeNode> imageList = new ArrayList<>();
        getVoucherImage(filterDto, arcVoucherDto, imageList, image);
        if (imageList.size() > 0) {
            voucherCover.addChild(image);
            image.addChildren(imageList);
            image.setText("凭证-影像" + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建自定义业务单据树
        createCusBusTree(filterDto, arcVoucherDto, voucherCover, id, showNodeIds);
    }

    /**
     * 构建自定义业务单据树
     */
    private void createCusBusTree(FilterDto filterDto, ArcVoucherDto arcVoucherDto, TreeNode voucherCover, String id, List<String> showNodeIds) {
        Set<ArcCustomBusDto> customBuss = arcVoucherDto.getCustomBuss();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        Map<String, List<ArcCustomBusDto>> cusBusDtoByBusNumMap =
                customBuss.stream()
                .collect(Collectors.groupingBy(ArcCustomBusDto::getBusinessType));
        Set<String> busNums = cusBusDtoByBusNumMap.keySet();
        for (String busNum : busNums) {
            List<ArcCustomBusDto> customBusDtos = cusBusDtoByBusNumMap.get(busNum);
            // 获取对应业务类型的对象
            BusinessTypeDto businessDto = businessConfig.getBusinessObjByBusNum(busNum);
            TreeNode cusbusCover = new TreeNode(voucherCover.getId(), UUID.randomUUID().toString().replace("-", "") + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL", "凭证-" + businessDto.getName());
            cusbusCover.setType(FileViewTreeEnum.VOUCHER_CUSBUS.getType());
            for (ArcCustomBusDto customBusDto : customBusDtos){
                // 获取当前业务类型下的附件信息
                List<TreeNode> cusBusNodeList = new ArrayList<>();
                getVoucherCustomBus(businessDto,filterDto,customBusDto, cusbusCover, cusBusNodeList);
                for (TreeNode cusBusNode : cusBusNodeList){
                    cusbusCover.addChild(cusBusNode);
                }
            }
            voucherCover.addChild(cusbusCover);
        }
    }

    private void getVoucherAppend(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        DynamicObject voucher = voucherDto.getQueryObj();
        // 判断是否展示凭证附件
        if (filterDto.isNotMakeFileShow("凭证-附件")){
            return;
        }
        // 获取类型为 附件 的凭证文件
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .collect(Collectors.toList());
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String text = file.getString("eafc_sign");
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            }else {
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), createNodeId(file.getString("id")), text);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }

    public void getVoucherCustomBus(BusinessTypeDto businessDto, FilterDto filterDto, ArcCustomBusDto customBusDto, TreeNode cusbusCover, List<TreeNode> cusBusNodeList) {
        DynamicObject customBusObj = customBusDto.getQueryObj();
        customBusDto.getBusinessType();
        String busName = businessDto.getName();
        String busNum = businessDto.getNumber();
        // 自定义业务节点
        String cusBusText = customBusObj.getString("eafc_billname") + "-" + customBusObj.getString("eafc_billno");
        int eafcEntityStatus = customBusObj.getInt("eafc_entity_status");
        // 获取主文件(文件类型为1)
        List<DynamicObject> mainFiles = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype")
                ))
                .collect(Collectors.toList());
        if (mainFiles.isEmpty()){ return;}
        DynamicObject mainFile = mainFiles.get(0);
        VoucherTreeNodeDto cusBusNodeDto = new VoucherTreeNodeDto(mainFile.getString("id"), null, busNum + "_getVoucherCustomBus");
        if (2 == eafcEntityStatus) {
            cusBusNodeDto.setEntityStatus(EntityStatus.VAR_2.getValue());
        }else {
            cusBusNodeDto.setEntityStatus(EntityStatus.VAR_1.getValue());
        }
        TreeNode cusBusNode = new TreeNode(cusbusCover.getId(), createNodeId(mainFile.getString("id")), cusBusText);
        cusBusNode.setData(cusBusNodeDto);
        cusBusNode.setType(FileViewTreeEnum.CUSBUS.getType());
        cusBusNodeList.add(cusBusNode);
        String cusBusId = customBusObj.getString("id");
        // 自定义业务附件
        // 获取类型为 附件 的文件
        List<DynamicObject> collect = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)){return;}
        TreeNode cusBusAppend = new TreeNode(cusBusNode.getId(), createNodeId(cusBusId + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL"), busName + "-附件");
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, busNum + "_getVoucherCustomBus");
            String sign = file.getString("eafc_filename");
            String text = null;
            // 文件状态: 1电子 2纸质
            int appendEntityStatus = customBusObj.getInt("eafc_entity_status");
            if (2 == appendEntityStatus){
                text = String.format("%s 【纸】", sign);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            }else{
                text = sign;
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode appendNode = new TreeNode(cusBusAppend.getId(), createNodeId(file.getString("id")), text);
            appendNode.setData(dto);
            appendNode.setType(FileViewTreeEnum.CUSBUS.getType());
            cusBusAppend.addChild(appendNode);
        }
        if (cusBusAppend.getChildren() == null || cusBusAppend.getChildren().isEmpty()) {return;}
        cusBusNode.addChild(cusBusAppend);
    }

    public void getVoucherImage(FilterDto filterDto, ArcVoucherDto arcVoucherDto, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        DynamicObject voucher = arcVoucherDto.getQueryObj();
        // 判断是否不显示
        if (filterDto.isNotMakeFileShow("凭证-影像")){
            return;
        }
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {return;}
        String file_source = collectList.get(0).getString("eafc_file_source");
        if ( file_source.equals("1")) {
            // 文件来源为1时取凭证关联的票据
            Set<ArcInvoiceDto> invoiceListCollect = arcVoucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        // 只取影像数据
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

}
