/*
 * These tests call the resource-cloud client service, obtained from ApiResourceServiceFactory,
 * against the test host's cloud data. Each test starts with matching iscr_app_apply and cloud_app
 * records (same public key, status B, account acc1) and three cloud_api records: apis 1 and 2
 * under appCode fi, api 3 under hr. They check paging and filtering, lookup by id and revoke. They
 * also check the distinct OpenApiException message for a missing application, a key mismatch, a
 * bad server record, a read timeout and an unreachable address.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourcePublishDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryParamDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceClientService;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;

class ApiResourceClientServiceImplTest extends HostTestBase {

    static {
        // read once when the digest util loads
        System.setProperty("httpclient.readTimeout", "1000");
    }

    /**
     * The service comes from the factory, so these tests run whatever implementation it hands out.
     */
    private final ApiResourceClientService service = ApiResourceServiceFactory.getApiResourceClientService();

    @BeforeEach
    void cloud() {
        // The signed call needs the applied key to equal the cloud app's key. The mismatch case
        // replaces "k1" on the apply side only.
        host.command("data iscr_app_apply {\"number\":\"app1\",\"publickey\":\"k1\",\"status\":\"B\",\"server_accountid\":\"acc1\"}");
        host.command("data cloud_app {\"number\":\"app1\",\"publickey\":\"k1\",\"accountid\":\"acc1\"}");
        for (int i = 1; i <= 3; i++) {
            // Apis 1 and 2 get appCode fi and api 3 gets hr. Each modify time uses its own day in
            // January.
            host.command("data cloud_api {\"apiId\":" + i + ",\"number\":\"api" + i + "\",\"appCode\":\"" + (i < 3 ? "fi" : "hr")
                + "\",\"stdmodifytime\":\"2024-01-0" + i + " 10:00:00\",\"nameML\":{\"zh_CN\":\"接口" + i + "\"}}");
        }
    }

    /**
     * Builds a paged query. A null appCode applies no app filter, so all three records count.
     */
    private static ApiResourceQueryDto query(String appCode, int pageNo, int pageSize) {
        ApiResourceQueryParamDto param = new ApiResourceQueryParamDto();
        param.setAppCode(appCode);
        ApiResourceQueryDto query = new ApiResourceQueryDto();
        query.setData(param);
        query.setPageNo(pageNo);
        query.setPageSize(pageSize);
        return query;
    }

    @Test
    void findApiByPageFiltersAndPagesAndFindApiGivesTheRecords() {
        // Page 2 of size 1 for fi: fi has apis 1 and 2, so the total is 2 and the page holds only
        // api 2 with its zh_CN name.
        ApiResourceQueryResultDto page = service.findApiByPage(query("fi", 2, 1));
        assertEquals(2L, page.getTotalCount());
        assertEquals(1, page.getApiList().size());
        assertEquals(Long.valueOf(2), page.getApiList().get(0).getApiId());
        assertEquals("接口2", page.getApiList().get(0).getNameML().get("zh_CN"));
        assertEquals(3L, service.findApiByPage(query(null, 1, 10)).getTotalCount());

        ApiInfoDto info = new ApiInfoDto();
        // Id 9 does not exist, so only api 3 comes back, as one raw JSON string.
        info.setApiIdList(Arrays.asList(3L, 9L));
        assertEquals(1, service.findApi(info).getApiDataList().size());
        assertTrue(service.findApi(info).getApiDataList().get(0).contains("\"number\":\"api3\""));
    }

    @Test
    void revokeTakesTheApisOutOfTheCloudList() {
        ApiResourcePublishDto publish = new ApiResourcePublishDto();
        publish.setApiIdList(Arrays.asList(1L, 2L));
        // Revoke answers with the number of revoked APIs as text. Afterwards only api 3 remains
        // listed.
        assertEquals("2", service.revoke(publish));
        assertEquals(1L, service.findApiByPage(query(null, 1, 10)).getTotalCount());
    }

    @Test
    void signedCallFailuresGiveTheirOwnMessages() {
        // With the store emptied there is no application record, which gives the not-enabled
        // message.
        Store.clear();
        assertEquals("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
            assertThrows(OpenApiException.class, () -> service.findApiByPage(query(null, 1, 10))).getMessage());

        host.command("data iscr_app_apply {\"number\":\"app1\",\"publickey\":\"other\",\"status\":\"B\",\"server_accountid\":\"acc1\"}");
        host.command("data cloud_app {\"number\":\"app1\",\"publickey\":\"k1\",\"accountid\":\"acc1\"}");
        assertEquals("signature mismatch",
            assertThrows(OpenApiException.class, () -> service.findApiByPage(query(null, 1, 10))).getMessage());

        Store.clear();
        cloud();
        // A record whose modify time is not a date makes the server side fail, and the client
        // reports it with this prefix.
        host.command("data cloud_api {\"apiId\":4,\"stdmodifytime\":\"not a date\"}");
        assertTrue(assertThrows(OpenApiException.class, () -> service.findApiByPage(query(null, 1, 10))).getMessage()
            .startsWith("doDigestApiRequest receive post error:"));

        // A 1500 ms server delay exceeds the 1000 ms read timeout set for the HTTP client, which
        // gives the timeout message.
        host.command("setting resource.cloud.delay 1500");
        assertEquals("资源云连接超时，请稍后重试。",
            assertThrows(OpenApiException.class, () -> service.findApiByPage(query(null, 1, 10))).getMessage());

        // Port 1 on the loopback address refuses connections, which gives the unreachable-address
        // message.
        host.command("setting resource.cloud.url http://127.0.0.1:1/");
        assertEquals("您填写的云端地址无法连接，请填写正确的云端地址。",
            assertThrows(OpenApiException.class, () -> service.findApiByPage(query(null, 1, 10))).getMessage());
    }
}
