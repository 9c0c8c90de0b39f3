/*
 * Keeps an app's single-sign-on address entries, each holding one domain_ip value, in step between
 * the stored app, an edit dialog and the strategy form. init gathers the rows into an id-keyed map
 * on a ThirdAppEditDto, and loadData turns that map into dialog rows by seq. confirm rebuilds the
 * map from the dialog, keyed by thirdipid1, and stores the DTO as JSON in thirdAppModel.
 * updateModel merges that map into the form's entity_ssoip rows by id and saves, and delete drops
 * every row. Unlike the IP list, no allow flag is read or written.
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
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.CommonEntryDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.SsoIpPolicyDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

public class SsoIPServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObjectCollection ssoIpRows = null;
        // With no model, the stored app is read by the DTO's id; if none is found, the DTO's SSO
        // map is not replaced.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppDto.getId());
            if (thirdApp != null) {
                ssoIpRows = thirdApp.getDynamicObjectCollection("entity_ssoip");
            }
        } else {
            ssoIpRows = model.getEntryEntity("entity_ssoip");
        }
        if (ssoIpRows != null) {
            Map<Long, SsoIpPolicyDto> ssoIpPolicyDtoMap = new HashMap<>();
            ssoIpRows.forEach(dynamicObject -> {
                SsoIpPolicyDto ssoIpPolicyDto = SsoIpPolicyDto.ofThirdApp(dynamicObject);
                // A row not saved yet (a copied app's) has entry id 0: it is keyed by a new id
                // instead of sharing key 0, and confirm gives its dialog row a key.
                ssoIpPolicyDtoMap.put(dynamicObject.getLong("id") == 0L ? DB.genLongId("t_open_3rdapps_ssoip") : dynamicObject.getLong("id"), ssoIpPolicyDto);
            });
            thirdAppDto.setSsoIpPolicyEditMap(ssoIpPolicyDtoMap);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // When the map is missing or empty, nothing is added to the grid.
        if (thirdAppEditDto.getSsoIpPolicyEditMap() != null && CollectionUtil.isNotEmpty(thirdAppEditDto.getSsoIpPolicyEditMap().values())) {
            List<SsoIpPolicyDto> list = new ArrayList<>(thirdAppEditDto.getSsoIpPolicyEditMap().values());
            if (CollectionUtil.isNotEmpty(list)) {
                // A HashMap has no order, so the rows are sorted by seq before they are added.
                Collections.sort(list, Comparator.comparing(CommonEntryDto::getSeq));
                for (SsoIpPolicyDto dto : list) {
                    int index = model.createNewEntryRow("entity_ssoip");
                    model.setValue("domain_ip", dto.getDomainIp(), index);
                    // thirdipid1 carries the entry id so that confirm can key the row by it again.
                    model.setValue("thirdipid1", dto.getEntryId(), index);
                }
            }
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        validate(model);
        DynamicObjectCollection saveAfter = model.getEntryEntity("entity_ssoip");
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        Map<Long, SsoIpPolicyDto> ssoIpPolicyDtoMap = new HashMap<>();
        // A row with no entry id (thirdipid1 0) first gets a new one, so new rows do not share key 0.
        saveAfter.stream().filter(dynamicObject -> dynamicObject.getLong("thirdipid1") == 0L).forEach(dynamicObject -> dynamicObject.set("thirdipid1", DB.genLongId("t_open_3rdapps_ssoip")));
        saveAfter.forEach(dynamicObject -> {
            SsoIpPolicyDto ssoIpPolicyDto = SsoIpPolicyDto.ofEdit(dynamicObject, thirdAppEditDto.getId());
            // After ofEdit builds the DTO, domain_ip is set on it from the row.
            ssoIpPolicyDto.setDomainIp(dynamicObject.getString("domain_ip"));
            ssoIpPolicyDtoMap.put(dynamicObject.getLong("thirdipid1"), ssoIpPolicyDto);
        });
        thirdAppEditDto.setSsoIpPolicyEditMap(ssoIpPolicyDtoMap);
        // The DTO goes back to the caller as a JSON string in thirdAppModel and also as the return
        // value.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void validate(IDataModel model) {
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        DynamicObjectCollection saveBefore = model.getEntryEntity("entity_ssoip");
        Map<Long, SsoIpPolicyDto> saveAfter = thirdAppEditDto.getSsoIpPolicyEditMap();

        Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();
        Map<Long, SsoIpPolicyDto> afterDetailMap = new HashMap<>();
        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(saveBefore)) {
            saveBefore.forEach(before -> {
                beforeDetailMap.put(before.getLong("id"), before);
                beforeIdList.add(before.getLong("id"));
            });
        }
        if (saveAfter != null && saveAfter.size() > 0) {
            for (Map.Entry<Long, SsoIpPolicyDto> entry : saveAfter.entrySet()) {
                afterIdList.add(entry.getKey());
                afterDetailMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Rows are matched the same way as in the IP list. Stored ids [5, 6] and map keys [6, 7]
        // give update [6], delete [5] and add [7].
        List<Long> updateList = beforeIdList.stream().filter((num) -> afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> deleteList = beforeIdList.stream().filter((num) -> !afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> addList = afterIdList.stream().filter((num) -> !beforeIdList.contains(num)).collect(Collectors.toList());

        //要删除的分录
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int i = 0; i < saveBefore.size(); i++) {
            DynamicObject row = saveBefore.get(i);
            Long id = row.getLong("id");
            if (deleteList.indexOf(id) > -1) {
                // The grid index is seq minus one, so seq 2 is index 1.
                deleteIndexList.add(row.getInt("seq") - 1);
            } else if (updateList.indexOf(id) > -1) {
                SsoIpPolicyDto afterDto = afterDetailMap.get(id);
                // Only domain_ip is copied onto a row that is kept.
                row.set("domain_ip", afterDto.getDomainIp());
            }
        }

        if (CollectionUtil.isNotEmpty(deleteIndexList)) {
            // Rows are deleted only after the loop, so saveBefore does not change while it is
            // walked.
            model.deleteEntryRows("entity_ssoip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("entity_ssoip");
        // The collection is read again after the deletion. Each new row takes its DTO's entry id
        // as its own id, not the map key.
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Long newId : addList) {
            SsoIpPolicyDto afterDto = afterDetailMap.get(newId);
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("id", afterDto.getEntryId());
            dynamicObject.set("domain_ip", afterDto.getDomainIp());
            entryEntity.add(dynamicObject);
        }
        //更新序号 并 更新doc缓存
        model.updateEntryCache(entryEntity);
        // The inherited save is called with the DTO's strategy id.
        this.save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        if (StringUtil.isEmpty(thirdStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        // Indexes for all rows are gathered, so the whole list is cleared. No flag is reset,
        // unlike in the IP list.
        List<Integer> deleteIndexList = model.getEntryEntity("entity_ssoip").stream().map((dy) -> dy.getInt("seq") - 1).collect(Collectors.toList());

        model.deleteEntryRows("entity_ssoip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());

        // Long.valueOf throws NumberFormatException if the id is not numeric.
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }
}
