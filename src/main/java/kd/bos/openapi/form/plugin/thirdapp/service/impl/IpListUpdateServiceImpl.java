/*
 * Keeps the IP range entries of a third-party app's access strategy in step between the stored
 * app, an edit dialog and the strategy form. init reads the rows into an id-keyed map on a
 * ThirdAppEditDto, taking them from the stored app when no model is given and from the form
 * otherwise. loadData writes that map into dialog grid rows in seq order. confirm checks the grid,
 * rebuilds the map and stores the DTO as JSON in the thirdAppModel field. updateModel then merges
 * the map into the form's rows by entry id and saves, and delete clears every row.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.CommonEntryDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.IpPolicyDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * description: 黑白名单
 */
public class IpListUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObjectCollection ipRows = null;
        // With no model, the stored app is read by the DTO's id; if none is found, ipRows stays
        // null and the DTO's IP map is left as it was.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppDto.getId());
            if (thirdApp != null) {
                // The stored allowip value goes into the DTO's allowallapi flag, the flag loadData
                // reads back.
                thirdAppDto.setAllowallapi(thirdApp.getBoolean("allowip"));
                ipRows = thirdApp.getDynamicObjectCollection("entryentity_ip");
            }
        } else {
            // The form's allowip is cast straight to Boolean, so the field must hold a Boolean
            // here.
            thirdAppDto.setAllowallapi((Boolean) model.getValue("allowip"));
            ipRows = model.getEntryEntity("entryentity_ip");
        }
        if (ipRows != null) {
            Map<Long, IpPolicyDto> ipPolicyDtoMap = new HashMap<>();
            // A row not saved yet (a copied app's) has entry id 0, so it is keyed by a new id instead
            // of sharing key 0; its DTO keeps entry id 0, and confirm gives its dialog row a key.
            ipRows.forEach(dynamicObject -> ipPolicyDtoMap.put(dynamicObject.getLong("id") == 0L ? DB.genLongId("t_open_3rdapps_ips") : dynamicObject.getLong("id"), IpPolicyDto.ofThirdApp(dynamicObject)));
            thirdAppDto.setIpPolicyEditMap(ipPolicyDtoMap);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        model.setValue("allowip", thirdAppEditDto.isAllowallapi());
        // With no map, or an empty one, the grid gets no rows and only allowip is set.
        if (thirdAppEditDto.getIpPolicyEditMap() != null && CollectionUtil.isNotEmpty(thirdAppEditDto.getIpPolicyEditMap().values())) {
            List<IpPolicyDto> list = new ArrayList<>(thirdAppEditDto.getIpPolicyEditMap().values());
            if (CollectionUtil.isNotEmpty(list)) {
                // A HashMap keeps no order, so the rows are sorted by seq to bring back their
                // order.
                Collections.sort(list, Comparator.comparing(CommonEntryDto::getSeq));
                for (IpPolicyDto dto : list) {
                    int index = model.createNewEntryRow("entryentity_ip");
                    model.setValue("startip", dto.getStartIp(), index);
                    model.setValue("endip", dto.getEndIp(), index);
                    // The entry id is kept in the thirdipid column so that confirm can key the row
                    // by it again.
                    model.setValue("thirdipid", dto.getEntryId(), index);
                    // Blank policy and IP types are shown as "0".
                    model.setValue("policytype", StringUtil.isEmpty(dto.getPolicyType()) ? "0" : dto.getPolicyType(), index);
                    model.setValue("iptype", StringUtil.isEmpty(dto.getIpType()) ? "0" : dto.getIpType(), index);
                }
            }
        }

    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Validation runs first, so an invalid grid throws before the DTO or the JSON field is
        // touched.
        validate(model);
        DynamicObjectCollection saveAfter = model.getEntryEntity("entryentity_ip");
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // The dialog's allowip goes into the DTO's allowip flag, which updateModel later writes to
        // the form.
        thirdAppEditDto.setAllowip((Boolean) model.getValue("allowip"));
        Map<Long, IpPolicyDto> ipPolicyDtoMap = new HashMap<>();
        // The map is keyed by thirdipid, the saved entry id, not by the grid row id. This is what
        // lets updateModel tell updated rows from new ones. A row with no entry id (thirdipid 0)
        // first gets a new one, so that new rows do not share key 0.
        saveAfter.stream().filter(dynamicObject -> dynamicObject.getLong("thirdipid") == 0L).forEach(dynamicObject -> dynamicObject.set("thirdipid", DB.genLongId("t_open_3rdapps_ips")));
        saveAfter.forEach(dynamicObject -> ipPolicyDtoMap.put(dynamicObject.getLong("thirdipid"), IpPolicyDto.ofEdit(dynamicObject, thirdAppEditDto.getId())));
        thirdAppEditDto.setIpPolicyEditMap(ipPolicyDtoMap);
        // The DTO goes back to the caller as a JSON string in thirdAppModel and also as the return
        // value.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void validate(IDataModel model) {
        DynamicObjectCollection data = model.getEntryEntity("entryentity_ip");
        // A missing or empty grid passes with no checks.
        if (data == null || data.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        // Every row is checked in full and its messages are gathered, so a single exception
        // reports all bad rows instead of only the first.
        for (int i = 0; i < data.size(); i++) {
            DynamicObject ipLine = data.get(i);
            String startIp = ipLine.getString("startip");
            String endIp = ipLine.getString("endip");
            String policyType = ipLine.getString("policytype");
            String ipType = ipLine.getString("iptype");
            // A blank IP type is checked as IPv4.
            if (StringUtil.isEmpty(ipType)) {
                ipType = IpTypeEnum.IPV4.getType();
            }
            StringBuilder errorMsg = new StringBuilder();
            if (IpTypeEnum.IPV4.getType().equals(ipType)) {
                boolean startIpValidate = IPWhiteListUtil.isValidIpAddress(startIp);
                boolean endIpValidate = IPWhiteListUtil.isValidIpAddress(endIp);
                if (!startIpValidate || !endIpValidate) {
                    errorMsg.append(ResManager.loadKDString("请输入正确的IPv4，范围0.0.0.0 ~ 255.255.255.255。", "OpenApi3rdappsPlugin_4", "bos-open-formplugin")).append(" ");
                }
                if (startIpValidate && endIpValidate && !IPWhiteListUtil.compareIp(startIp, endIp)) {
                    errorMsg.append(ResManager.loadKDString("结束IP必须大于起始IP。", "OpenApi3rdappsPlugin_5", "bos-open-formplugin")).append(" ");
                }
                // Only IPv4 rows must name a policy type; IPv6 rows are not checked for one.
                if (StringUtil.isEmpty(policyType)) {
                    errorMsg.append(ResManager.loadKDString("请选择IP策略。", "IpListUpdateServiceImpl_1", "bos-open-formplugin")).append(" ");
                }
            } else if (IpTypeEnum.IPV6.getType().equals(ipType)) {
                boolean startIpValidate = IPWhiteListUtil.isValidIpV6Address(startIp);
                boolean endIpValidate = IPWhiteListUtil.isValidIpV6Address(endIp);
                if (!startIpValidate || !endIpValidate) {
                    errorMsg.append(ResManager.loadKDString("请输入正确的IPv6格式，xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx，其中，每个x都是十六进制数，可省略前导零。示例：CDDC:0000:0000:0000:8475:1111:3900:2020", "IpListUpdateServiceImpl_0", "bos-open-formplugin")).append(" ");
                }
                if (startIpValidate && endIpValidate && !IPWhiteListUtil.compareIpv6(startIp, endIp)) {
                    errorMsg.append(ResManager.loadKDString("结束IP必须大于起始IP。", "OpenApi3rdappsPlugin_5", "bos-open-formplugin")).append(" ");
                }
            } else {
                // Any other IP type aborts at once, and the messages gathered for earlier rows are
                // dropped.
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "invalid ipType:" + ipType);
            }
            if (errorMsg.length() > 0) {
                // Row numbers are one-based, so the third grid row is reported as number 3,
                // followed by its messages and a line break.
                message.append(String.format(ResManager.loadKDString("序号：%1$s, 校验错误：%2$s  %3$s", "AccessControlStrategyEditPlugin_0", "bos-open-formplugin"), i + 1, errorMsg.toString(), "\n"));
            }
        }
        if (message.length() > 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message.toString());
        }
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        DynamicObjectCollection saveBefore = model.getEntryEntity("entryentity_ip");
        Map<Long, IpPolicyDto> saveAfter = thirdAppEditDto.getIpPolicyEditMap();

        Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();
        Map<Long, IpPolicyDto> afterDetailMap = new HashMap<>();
        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(saveBefore)) {
            saveBefore.forEach(before -> {
                beforeDetailMap.put(before.getLong("id"), before);
                beforeIdList.add(before.getLong("id"));
            });
        }
        if (saveAfter != null && saveAfter.size() > 0) {
            for (Map.Entry<Long, IpPolicyDto> entry : saveAfter.entrySet()) {
                afterIdList.add(entry.getKey());
                afterDetailMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Rows are matched by id. With stored ids [11, 12] and map keys [12, 13], row 12 is
        // updated, 11 is deleted and 13 is added.
        List<Long> updateList = beforeIdList.stream().filter((num) -> afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> deleteList = beforeIdList.stream().filter((num) -> !afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> addList = afterIdList.stream().filter((num) -> !beforeIdList.contains(num)).collect(Collectors.toList());

        //要删除的分录
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int i = 0; i < saveBefore.size(); i++) {
            DynamicObject row = saveBefore.get(i);
            Long id = row.getLong("id");
            if (deleteList.indexOf(id) > -1) {
                // The grid index is taken as seq minus one, so the row with seq 1 is deleted at
                // index 0.
                deleteIndexList.add(row.getInt("seq") - 1);
            } else if (updateList.indexOf(id) > -1) {
                IpPolicyDto afterDto = afterDetailMap.get(id);
                row.set("startip", afterDto.getStartIp());
                row.set("endip", afterDto.getEndIp());
                row.set("policytype", afterDto.getPolicyType());
                row.set("iptype", afterDto.getIpType());
            }
        }

        if (CollectionUtil.isNotEmpty(deleteIndexList)) {
            // Rows are deleted only after the loop, so saveBefore does not change while it is
            // walked and its seq values are read.
            model.deleteEntryRows("entryentity_ip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_ip");
        // The collection is read again after the deletion. Each new row takes its DTO's entry id
        // as its own id, not the map key.
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Long newId : addList) {
            IpPolicyDto afterDto = afterDetailMap.get(newId);
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("id", afterDto.getEntryId());
            dynamicObject.set("startip", afterDto.getStartIp());
            dynamicObject.set("endip", afterDto.getEndIp());
            dynamicObject.set("policytype", afterDto.getPolicyType());
            dynamicObject.set("iptype", afterDto.getIpType());
            entryEntity.add(dynamicObject);
        }
        //更新序号 并 更新doc缓存
        model.updateEntryCache(entryEntity);

        // The flag is written as "1" or "0" from the DTO's allowip, the value confirm sets.
        model.setValue("allowip", thirdAppEditDto.isAllowip() ? "1" : "0");

        // The inherited save is called with the DTO's strategy id.
        this.save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        if (StringUtil.isEmpty(thirdStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        // An index is collected for every row, so all IP entries are removed.
        List<Integer> deleteIndexList = model.getEntryEntity("entryentity_ip").stream().map((dy) -> dy.getInt("seq") - 1).collect(Collectors.toList());

        model.deleteEntryRows("entryentity_ip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        // Once the list is gone, allowip is set back to "1".
        model.setValue("allowip", "1");

        // thirdStrategyId must be a numeric string; Long.valueOf throws NumberFormatException
        // otherwise.
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }
}
