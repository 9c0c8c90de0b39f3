/*
 * Maps third_app records to and from ThirdAppDto: lookup by number, creation guarded by a check
 * that the number is unused, and update of the record found by number. Creation and update share
 * fill, which writes the secret, the enable and access flags and the modifier, and it needs the
 * record's id already set because the secret's salt is derived from that id. Status, creator and
 * the auth flags are written only on creation.
 */
package kd.bos.openapi.servicehelper.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * Finds, creates and updates third_app records. The secret is stored as its hash salted with the
 * app's id, never in plain.
 */
public class ThirdAppService {

    private static final String ENTITY = "third_app";

    /**
     * The apps with the DTO's number (and id, when it has one).
     */
    public List<ThirdAppDto> findThirdApp(ThirdAppDto query) {
        // The number condition always applies; the id narrows the match only when it is neither
        // null nor zero, so an id of 0 means no id.
        QFilterUtil.FilterSet filters = QFilterUtil.builder().put("number", "=", query.getNumber());
        if (query.getId() != null && query.getId() != 0L) {
            filters.put("id", "=", query.getId());
        }
        List<ThirdAppDto> out = new ArrayList<>();
        for (DynamicObject app : BusinessDataServiceHelper.load(ENTITY, "id,number,name,enable,allowallapi,allowip", filters.build())) {
            ThirdAppDto dto = new ThirdAppDto();
            dto.setId(app.getLong("id"));
            dto.setNumber(app.getString("number"));
            dto.setName(app.getString("name"));
            // enable is stored as the string "1" or "0" (see fill), so any other stored value
            // reads as disabled.
            dto.setEnable("1".equals(app.getString("enable")));
            dto.setAllowallapi(app.getBoolean("allowallapi"));
            dto.setAllowip(app.getBoolean("allowip"));
            out.add(dto);
        }
        return out;
    }

    public ThirdAppDto createThirdApp(ThirdAppDto dto) {
        // The lookup uses a number-only copy, so an id already on the DTO cannot hide an existing
        // app with the same number.
        if (StringUtil.isEmpty(dto.getNumber()) || !findThirdApp(numberOnly(dto)).isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "third app number is empty or taken: {}", dto.getNumber());
        }
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id has to be set before fill, which salts the secret with this id.
        long id = DB.genLongId("t_open_3rdapps");
        app.set("id", id);
        app.set("number", dto.getNumber());
        app.set("name", dto.getName());
        app.set("status", dto.getStatus());
        app.set("creator", dto.getCreator());
        app.set("createtime", new Date());
        app.set("isbasicauth", dto.isBasicAuthEnable());
        app.set("is_signature", dto.isSignAuthEnable());
        app.set("is_digest", dto.isDigestAuthEnable());
        app.set("jwtasymmetic", dto.isJwtAuthEnable());
        app.set("encryptallapi", dto.isEncryptAllApi());
        fill(app, dto);
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The caller's DTO is changed in place and returned, now carrying the generated id.
        dto.setId(id);
        return dto;
    }

    /**
     * Updates the app of the DTO's number: secret (when given), access flags, modifier.
     */
    public ThirdAppDto updateThirdApp(ThirdAppDto dto) {
        // Only the id is loaded; if several records share the number, only the first one is
        // updated.
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", QFilterUtil.builder().put("number", "=", dto.getNumber()).build());
        if (found.length == 0) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, "third app not found: {}", dto.getNumber());
        }
        DynamicObject app = found[0];
        fill(app, dto);
        SaveServiceHelper.save(new DynamicObject[]{app});
        dto.setId(app.getLong("id"));
        return dto;
    }

    private static ThirdAppDto numberOnly(ThirdAppDto dto) {
        ThirdAppDto q = new ThirdAppDto();
        q.setNumber(dto.getNumber());
        return q;
    }

    private static void fill(DynamicObject app, ThirdAppDto dto) {
        // An empty token leaves the stored secret as it was, so an update without a token keeps
        // the old secret.
        if (StringUtil.isNotEmpty(dto.getAccessToken())) {
            String salt = LoginUtils.getCorrectUserIDSalt(String.valueOf(app.getLong("id")));
            app.set("syspwd", PasswordEncryptUtil.encryptPasswordWithSalt(salt, dto.getAccessToken()));
        }
        app.set("enable", dto.isEnable() ? "1" : "0");
        app.set("allowallapi", dto.isAllowallapi());
        app.set("allowip", dto.isAllowip());
        app.set("modifier", dto.getModifier());
        app.set("modifytime", new Date());
    }
}
