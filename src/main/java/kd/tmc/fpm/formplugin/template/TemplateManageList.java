package kd.tmc.fpm.formplugin.template;

import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 指标模板维护列表：打开基本信息界面时以本类名作为来源（source）
 */
public class TemplateManageList extends AbstractTmcBillBaseList {
}
