/*
 * Form plugin for a script debug page that runs OpenAPI scripts outside production. After binding,
 * it disables the execute button in production. When execute runs, it checks production again,
 * checks the failed-password count kept in the page cache, and compares the entered password with
 * the ISC_TEST_PASSWORD property. It then reads the script from script_code, evaluates it as an
 * expression or as a compiled script, and writes the result or the exception text into
 * script_result.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json2;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.util.SystemProperties;

public class OpenApiScriptDebugPlugin extends AbstractFormPlugin {
	private static final String EXECUTE = "execute";
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (SysUtil.isProdEnv()) {
			// Disabling the button only affects the UI, so afterDoOperation repeats the production
			// check before running anything.
			this.getView().setEnable(Boolean.FALSE, new String[]{EXECUTE});
		}
	}

	/**
	 * Returns false for a null input, for a property value that comes back null (also showing a
	 * tip), or for any mismatch under exact String.equals.
	 */
	private Boolean validatePWD(String password) {
		if (password == null) {
			return false;
		}
		String required_password = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
		if (required_password == null) {
			this.getView().showTipNotification(ResManager.loadKDString("测试密码未设置!", "OpenApiScriptDebugPlugin_5", BOS_OPEN_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (!required_password.equals(password)) {
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		if (EXECUTE.equals(event.getOperateKey())) {
			if (SysUtil.isProdEnv()) {
				this.getView().showTipNotification(ResManager.loadKDString("生产环境禁止执行。", "OpenApiScriptDebugPlugin_6", BOS_OPEN_FORMPLUGIN, new Object[0]));
				return;
			}
			String password = D.s(this.getModel().getValue("test_validate"));
			IPageCache pageCache = getView().getPageCache();
			// The failure counter is stored as a string under try_pwd_count in the page cache, so
			// it lasts only as long as that cache entry.
			int try_pwd_count = D.i(pageCache.get("try_pwd_count"));
			// Once 10 failures are recorded, every later attempt is refused before the password is
			// checked, even a correct one; the tenth wrong try stores 10 and the next click stops
			// here.
			if (try_pwd_count >= 10) {
				this.getView().showTipNotification(ResManager.loadKDString("密码输入错误已超过最大限制次数：10，请联系管理员获取相应测试密码。", "OpenApiScriptDebugPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]));
				return;
			}
			if (!validatePWD(password)) {
				// The count only ever increases, and a correct password does not reset it.
				try_pwd_count++;
				pageCache.put("try_pwd_count", D.s(try_pwd_count));
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("密码不正确，请重新填写。（已尝试%s次）。", "OpenApiScriptDebugPlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0]), try_pwd_count));
				return;
			}
			CodeEdit scriptCode = this.getView().getControl("script_code");
			String script = D.s(scriptCode.getText());

			if (StringUtil.isEmpty(script)) {
				this.getView().showTipNotification(ResManager.loadKDString("脚本为空。", "OpenApiScriptDebugPlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0]));
				return;
			}

			CodeEdit scriptResult = this.getView().getControl("script_result");
			try {
				Object result;
				// Expression scripts are evaluated with an empty variable map, and other scripts
				// are compiled and given a timeout of 60000 before eval.
				if (OpenApiScriptUtil.isExprScript(script)) {
					result = OpenApiScriptUtil.handleExpr(script, Collections.emptyMap());
				} else {
					OpenApiScript openApiScript = OpenApiScript.compile(script);
					openApiScript.setTimeout(60000);
					result = openApiScript.eval();
				}
				// A character-sequence result is shown as it is, and any other result is
				// serialized by Json2.
				String json = result instanceof CharSequence ? result.toString() : Json2.toString(result);
				scriptResult.setText(json);
				this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "OpenApiScriptDebugPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
			} catch (Exception e) {
				scriptResult.setText(DataUtil.toString(e));
				this.getView().showTipNotification(ResManager.loadKDString("执行失败。", "OpenApiScriptDebugPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]));
			}
		}
	}
}
