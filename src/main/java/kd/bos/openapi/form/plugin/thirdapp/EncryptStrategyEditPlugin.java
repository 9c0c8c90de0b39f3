/*
 * Backs the dialog that edits one encryption strategy for a third-party app. It takes a strategy
 * code and a JSON app model from the caller's custom parameters, hands loading and confirming to
 * the service that StrategyUpdateRouteService picks for that code, and returns the resulting DTO
 * to the parent view. An encrypt-all flag hides or shows the API entry grid and its buttons.
 * Certificate download and rebuild need the app to have a saved id. A rebuild first goes through a
 * Yes/No dialog, whose REBUILD_CONFIRM callback id links afterDoOperation to confirmCallBack.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.util.CertUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.orm.query.QFilter;

public class EncryptStrategyEditPlugin extends AbstractFormPlugin
    implements RowClickEventListener, ItemClickListener, ClickListener {

  private static final Log log = LogFactory.getLog(EncryptStrategyEditPlugin.class);

  /** 当前页面名 */
  public static final String ENCRYPT_STRATEGY_EDIT = "encrypt_strategy_edit";

  /** 按钮-下一步 */
  private static final String BUTTON_NEXT = "btnok";
  /** 按钮-取消 */
  private static final String BUTTON_CANCEL = "btncancel";

  /**
   * Entry toolbar buttons; updateEncryptEntry hides and shows them together with the
   * enstrategyentity grid.
   */
  private static final String BUTTON_ADD = "btnadd";
  private static final String BUTTON_DELETE = "btndelete";

  /** 加密API-主键 */
  public static final String ENTRY_ENCRYPT_API_ID = "thirdencryptapiid";
  /** 下载证书 */
  public static final String DOWNLOADCERT = "downloadcert";

  /**
   * Holds the same value as DOWNLOADCERT, which is the constant afterDoOperation actually compares
   * against.
   */
  public static final String OP_DOWNLOADCERT = "downloadcert";
  public static final String OP_REBUILDCERT = "rebuild";
  /**
   * Callback id given to the rebuild confirmation; confirmCallBack matches it case-insensitively.
   */
  public static final String REBUILD_CONFIRM = "rebuild_confirm";
  /**
   * The %s is filled with System.currentTimeMillis(), so a value of 12345 gives cert_12345.txt.
   */
  public static final String CERT_FILE_NAME = "cert_%s.txt";
  /**
   * Table name passed to DB.genLongId when a new entry row needs a primary key.
   */
  public static final String TB_ENCRYPTAPI= "t_open_3rdapps_encryptapi";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(BUTTON_CANCEL, BUTTON_NEXT);
    // 加密API字段过滤已选择数据和未启用的API
    BasedataEdit control = this.getControl("apiservice1");
    // The filter is rebuilt each time the lookup opens, so it reflects the rows present at that
    // moment. It collects apiservice1.id from every enstrategyentity row and excludes those ids
    // with "not in". It also keeps only APIs whose enable is "1".
    control.addBeforeF7SelectListener(
        f7Event -> {
          ListShowParameter parameter = (ListShowParameter) f7Event.getFormShowParameter();
          List<Long> apiIdList = new ArrayList<>(16);
          DynamicObjectCollection encryptCollections =
              getModel().getEntryEntity("enstrategyentity");
          encryptCollections.forEach(
              dynamicObject -> {
                apiIdList.add(dynamicObject.getLong("apiservice1.id"));
              });
          parameter
              .getListFilterParameter()
              .setFilter(
                  new QFilter("id", "not in", apiIdList.toArray())
                      .and(new QFilter("enable", "=", "1")));
        });
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FormShowParameter billShowParameter = this.getView().getFormShowParameter();
    // The strategy code sits in the model and in the show parameter; beforeDoOperation reads it
    // again from the show parameter.
    String strategyCode = (String) billShowParameter.getCustomParam("strategycode");
    getModel().setValue("strategycode", strategyCode);
    getModel().setValue("thirdAppModel", billShowParameter.getCustomParam("thirdAppModel"));
    this.getView().setEnable(false, "apiencryption");
    // 根据不同策略加载不同数据结构和模型
    StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).loadData(this.getModel());
    // 编辑加密API分录
    updateEncryptEntry();
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    // The row index comes from the first change-set entry; only the apiservice1 branch uses it.
    int rowIndex = e.getChangeSet()[0].getRowIndex();
    if ("encryptallapi".equals(name)) {
      updateEncryptEntry();
    } else if ("apiservice1".equals(name)) {
      Long id = (Long) this.getModel().getValue(ENTRY_ENCRYPT_API_ID, rowIndex);
      // A zero id means this row has no key yet. One is allocated from TB_ENCRYPTAPI the first
      // time an API is picked, and later changes on the same row keep it.
      if (id == 0) {
        id = DB.genLongId(TB_ENCRYPTAPI);
        getModel().setValue(ENTRY_ENCRYPT_API_ID, id, rowIndex);
      }
    }
  }

  private void updateEncryptEntry() {
    // When encryptallapi is true the grid and the add/delete buttons are hidden; when false they
    // are shown. The cast needs a non-null value.
    if ((boolean) this.getModel().getValue("encryptallapi")) {
      this.getView().setVisible(false, "enstrategyentity");
      this.getView().setVisible(false, BUTTON_ADD, BUTTON_DELETE);
    } else {
      this.getView().setVisible(true, "enstrategyentity");
      this.getView().setVisible(true, BUTTON_ADD, BUTTON_DELETE);
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate operate = (AbstractOperate) args.getSource();
    try {
      // For strategy codes "31" and "32", an app id that is null or 0 cancels the operation with a
      // "save first" tip. Otherwise the strategy service builds the DTO, the dialog caption
      // becomes its title, and the DTO goes to the parent before this view closes.
      if ("confirm_ext".equals(operate.getOperateKey())) {
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        String strategyCode = (String) billShowParameter.getCustomParam("strategycode");
        ThirdAppEditDto thirdAppEditDto =
            JSON.parseObject(
                (String) getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
        if (("31".equals(strategyCode) || "32".equals(strategyCode))
            && (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0)) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先执行保存操作。",
                      "OpenApi3rdappsPlugin_3",
                      "bos-open-formplugin",
                      new Object[0]));
          args.setCancel(true);
        } else {
          thirdAppEditDto = StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).confirm(this.getModel());
          thirdAppEditDto.setTitle(billShowParameter.getCaption());
          this.getView().returnDataToParent(thirdAppEditDto);
          this.getView().close();
        }
      } else if (OP_REBUILDCERT.equals(operate.getOperateKey())) {
        ThirdAppEditDto thirdAppEditDto =
                JSON.parseObject(
                        (String) getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
        if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0) {
          this.getView()
                  .showTipNotification(
                          ResManager.loadKDString(
                                  "请先执行保存操作。",
                                  "OpenApi3rdappsPlugin_3",
                                  "bos-open-formplugin",
                                  new Object[0]));
          args.setCancel(true);
        }
      }
    } catch (OpenApiException ex) {
      this.getView().showErrorNotification(ex.getMessage());
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    AbstractOperate operate = (AbstractOperate) args.getSource();
    // After the "save first" check, CertUtil.createBosOpenCert produces a certificate for the app
    // id. A download happens only when the result is non-empty and reported as encrypted; it is
    // decoded, written to a text file and sent to the browser. Otherwise nothing is shown, and any
    // exception surfaces as an error notification.
    if (DOWNLOADCERT.equals(operate.getOperateKey())) {
      ThirdAppEditDto thirdAppEditDto =
          JSON.parseObject((String) getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
      if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先执行保存操作。",
                    "OpenApi3rdappsPlugin_3",
                    "bos-open-formplugin",
                    new Object[0]));
        return;
      }
      try {
        String bosOpenCert = CertUtil.createBosOpenCert(thirdAppEditDto.getId());
        if (!StringUtils.isEmpty(bosOpenCert)
            && EncrypterFactory.getEncrypter().isEncrypted(bosOpenCert)) {
          String decodedCert = EncrypterFactory.getEncrypter().decode(bosOpenCert);
          String filePath = ExportUtil.createTxt(decodedCert);
          String fileName = String.format(CERT_FILE_NAME, System.currentTimeMillis());
          ExportAndDownloadUtil.download(this.getView(), filePath, fileName);
        }
      } catch (Exception e) {
        this.getView().showErrorNotification(e.getMessage());
      }
    } else if (OP_REBUILDCERT.equals(operate.getOperateKey())) {
      // No certificate is regenerated here. The user is asked Yes/No, and the work happens in
      // confirmCallBack.
      this.getView().showConfirm(
              ResManager.loadKDString("重新生成证书后，将影响所有加密API的请求业务内容和响应内容的加解密，OPENAPI加解密均会即时使用更新的证书。请确保所有加密接口重新调试并能正常使用。",
                      "OpenApi3rdappsPlugin_14", "bos-open-formplugin",
                      new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(REBUILD_CONFIRM));
    }
  }

  /**
   * Whenever a child form opened from this view closes, this view closes too.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    this.getView().close();
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    String eventId = event.getCallBackId();
    // Only a Yes on the rebuild dialog continues. The id is not rechecked, because
    // beforeDoOperation already refused unsaved apps before the dialog could open.
    if (REBUILD_CONFIRM.equalsIgnoreCase(eventId) && MessageBoxResult.Yes == event.getResult()) {
      ThirdAppEditDto thirdAppEditDto =
              JSON.parseObject((String) getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
      try {
        // A false return shows the plain failure message. An exception shows a different message
        // with its text inserted at %1$s.
        boolean certCreated = CertUtil.createNewBosOpenCert(thirdAppEditDto.getId());
        if (certCreated) {
          this.getView().showSuccessNotification(
                  ResManager.loadKDString("生成证书成功。",
                          "OpenApi3rdappsPlugin_16", "bos-open-formplugin",
                          new Object[0]));
        } else {
          this.getView().showErrorNotification(
                  ResManager.loadKDString("生成证书失败。",
                          "OpenApi3rdappsPlugin_17", "bos-open-formplugin",
                          new Object[0]));
        }
      } catch (Exception e) {
        this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("生成证书失败,失败原因：%1$s。",
                        "OpenApi3rdappsPlugin_15", "bos-open-formplugin",
                        new Object[0]), e.getMessage()));
      }
    }
  }
}
