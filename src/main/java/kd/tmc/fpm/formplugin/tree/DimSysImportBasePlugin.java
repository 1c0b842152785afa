/*
 * Deprecated form-plugin base that registers as click and tree-node listener; its only override
 * leaves tree child queries unhandled.
 */
package kd.tmc.fpm.formplugin.tree;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 表单插件：维度单据基类 编辑、新增使用
 **/
@Deprecated
public class DimSysImportBasePlugin extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Empty body, so expanding a tree node loads no children here.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
