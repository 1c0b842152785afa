package kd.tmc.fpm.business.task;

/**
 * 后台任务进度界面的点击处理类：调度发起页面只以类名登记它（JobFormInfo.setClickClassName），由平台在用户点击后台任务时装载。
 */
public class ReportImportDataClickTask {
}
