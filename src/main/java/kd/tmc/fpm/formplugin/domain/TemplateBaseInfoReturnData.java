/*
 * Serializable result handed back when the template basic-info form is confirmed. It carries the
 * edited basic info together with the view status the template was opened in, so the caller can
 * reopen it in the same mode.
 */
package kd.tmc.fpm.formplugin.domain;

import java.io.Serializable;

import kd.bos.bill.OperationStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;

/**
 * 模板基本信息界面确认后返回给调用方的数据：基本信息及打开模板时的界面状态。
 */
public class TemplateBaseInfoReturnData implements Serializable {
    private static final long serialVersionUID = 1L;

    private TemplateBaseInfo templateBaseInfo;
    private OperationStatus viewStatus;

    public TemplateBaseInfo getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    public OperationStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(OperationStatus viewStatus) {
        this.viewStatus = viewStatus;
    }
}
