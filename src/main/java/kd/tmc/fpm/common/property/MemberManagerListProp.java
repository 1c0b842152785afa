package kd.tmc.fpm.common.property;

/**
 * 维度成员管理列表的工具栏按钮标识。每个按钮前的分隔符标识为 “sep_” 加按钮标识。
 */
public class MemberManagerListProp {

    /** 成员列表的全部维度相关按钮 */
    public static final String[] ALLBTNKEYS = {"btn_addmember", "btn_delmember", "btn_enable", "btn_disable",
            "btn_sysimport", "btn_fileexport", "baritemap", "syncsumconfig", "btn_sort", "btn_batchadd",
            "importdata", "importdetails", "exportdata_expt", "exportbylist", "exportdata", "exportlog",
            "importexport_userset"};

    /** 计划科目列表的按钮 */
    public static final String[] SUBJECTKEYS = {"btn_addmember", "btn_delmember", "btn_enable", "btn_disable",
            "btn_sysimport", "baritemap", "importdata", "importdetails", "exportdata_expt", "exportbylist",
            "exportdata", "exportlog", "importexport_userset", "btn_sort"};
}
