/*
 * Base form plugin that locks a dynamic bill while its page is open. After new data is created, a
 * subclass annotated with DynBillMutexLock has its bill id read from the page cache, and a strict
 * modify mutex is requested in the default_netctrl group. If the lock cannot be obtained, the user
 * sees an OK-only message, and confirming it closes the page. Subclasses can react to the failure
 * through doActionWithObjId.
 */
package kd.tmc.fpm.formplugin.dync;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * @descr 单据抽象类
 */
public abstract class AbstractTmcDynBillPlugin extends AbstractFormPlugin{

    public final static String KEY_BILLID = "billId";

    private static final String CONFIRMCALLBACK_KEY_MUTX = "mutxCallBack";


    // 占用和释放默认组名
    protected final static String MUTEX_GROUP_ID = "default_netctrl";

    @Override
    public void afterCreateNewData(EventObject e) {
        recordOrRequireMutex();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Stores the id under billId. An annotation lockId of "{billId}" loses its braces at the
     * replaceAll step and becomes "billId", so it reads back the value stored here.
     */
    public void setBillId(String formId) {
        this.getPageCache().put(KEY_BILLID, formId);
    }

    /**
     * 判断是否需要占用
     */
    private void recordOrRequireMutex() {
        // 判断当前表单是否标注了占用锁注解
        boolean needMutexLock = this.getClass().isAnnotationPresent(DynBillMutexLock.class);
        if (!needMutexLock) { return; }
        // 获取注解信息
        DynBillMutexLock lockAnnotation = this.getClass().getAnnotation(DynBillMutexLock.class);
        String lockEntityName = lockAnnotation.entityName();
        String lockIdCacheKey = lockAnnotation.lockId();
        // 获取动态单据id
        String lockId = null;
        if (StringUtils.isNotEmpty(lockIdCacheKey)) {
            String lockIdKey = lockIdCacheKey.replaceAll("[{}]", "");
            lockId = this.getPageCache().get(lockIdKey);
        }
        // With no annotation key or no cached id, nothing is locked.
        if (StringUtils.isEmpty(lockId)) { return; }
        StringBuilder errMsg = new StringBuilder();
        Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
        boolean isSuccess = true;
        String mutexEntityKey = (String) customParams.get("MUTEX_ENTITY_KEY");
        String mutexOperationKey = (String) customParams.get("MUTEX_OPER_KEY");
        String mutexObjId = (String) customParams.get("MUTEX_OBJ_ID");
        // A lock is requested when any of the three mutex custom parameters is blank. When all
        // three are present, no lock is taken and isSuccess stays true.
        boolean needLock = (StringUtils.isBlank(mutexObjId)
                || StringUtils.isBlank(mutexOperationKey)
                || StringUtils.isBlank(mutexEntityKey)) && StringUtils.isNotBlank(lockId);
        if (needLock) {
            try {
                // 创建占用锁信息对象
                MutexLockInfo lockInfo = new MutexLockInfo();
                lockInfo.setGroupId(MUTEX_GROUP_ID);
                lockInfo.setEntityNumber(lockEntityName);
                lockInfo.setDataObjId(lockId);
                lockInfo.setOperationKey("modify");
                lockInfo.setCallSource("default");
                // A strict lock on the modify operation, so another editor of the same entity
                // number and object id is refused.
                lockInfo.setStrict(true);
                // 占用或写入占用信息
                isSuccess = MutexHelper.requireMutex4BillController(this.getView(), lockInfo, errMsg);
            } catch (Exception e) {
                // Any exception counts as failing to get the lock, so the page still closes
                // instead of staying open without one.
                isSuccess = false;
            }
        }
        if (!isSuccess) {
            // 注册确认回调监听
            doAction();
            // Called with the id whose lock failed, after the confirm has been registered.
            doActionWithObjId(lockId);
        }
    }

    /**
     * 关闭回调
     */
    protected void doAction() {
        // The callback id ties the OK button to confirmCallBack, which closes the view.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCALLBACK_KEY_MUTX, this);
        this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u5df2\u88ab\u5360\u7528\uff0c\u6b64\u9875\u9762\u5c06\u5173\u95ed\u9000\u51fa\u3002", "AbstractTmcDynBillPlugin_2", "tmc-fpm-formplugin"), MessageBoxOptions.OK, confirmCallBacks);
    }

    protected void doActionWithObjId(String lockId) {

    }

    /**
     * 二次确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the mutex message closes the page. Other confirmations are handled by the
        // superclass call alone.
        if (CONFIRMCALLBACK_KEY_MUTX.equals(callBackId)) {
            this.getView().close();
        }
    }
}
