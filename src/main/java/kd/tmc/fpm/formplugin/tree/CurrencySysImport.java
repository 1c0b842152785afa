package kd.tmc.fpm.formplugin.tree;

/**
 * @Description 表单插件：币别导入单据
 **/
@Deprecated
public class CurrencySysImport extends DimSysImportBasePlugin{

}
