/*
 * Tests the dimension operation validators that DimFormOperateValidateFactory builds for disable,
 * enable and delete. They run through DimFormOperateValidator.excute, which returns a pass flag
 * and a message list, while getErrorIds gives the ids it recorded. Before each test the store is
 * reset to the same data. System 1 has org ORG1 and a currency. Period member 10 (cycle M) is
 * under root 1, 11 (cycle D) is under 10, and 12 is disabled, ended in 2020 and sits under
 * disabled 13. Org member 20 shares the system org's number, 21 sits under sum org 22, and 30 is a
 * currency. Template 40 uses period 10 and report 50 uses period 11.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class DimFormOperateValidatorTest {

    private Store store;

    @Before
    public void load() {
        // Resetting per test keeps each test's reads independent of what earlier tests did.
        store = Store.reset();
        store.load(JSON.parseObject("{"
                + "'fpm_bodysysmanage':[{'id':1,'org':{'id':100,'number':'ORG1','name':'总部'},'currency':{'id':3,'name':'人民币'}}],"
                + "'fpm_member':["
                + "{'id':1,'number':'P','name':'期间','parent':{'id':0},'bodysystem':{'id':1},'enable':true},"
                + "{'id':10,'number':'2026M1','name':'一月','dimtype':'Period','bodysystem':{'id':1},'enable':true,"
                + " 'parent':{'$entity':'fpm_member','id':1},'reporttype':{'id':5,'orgreportcycle':'M','orgreporttype':'D'}},"
                + "{'id':11,'number':'2026T1','name':'上旬','dimtype':'Period','bodysystem':{'id':1},'enable':true,"
                + " 'parent':{'$entity':'fpm_member','id':10},'reporttype':{'id':6,'orgreportcycle':'D','orgreporttype':'D'}},"
                + "{'id':12,'number':'2026T2','name':'中旬','dimtype':'Period','bodysystem':{'id':1},'enable':false,"
                + " 'parent':{'$entity':'fpm_member','id':13},'reporttype':{'id':6,'orgreportcycle':'D','orgreporttype':'D'},"
                + " 'enddate':'2020-01-10'},"
                + "{'id':13,'number':'2026M2','name':'二月','dimtype':'Period','bodysystem':{'id':1},'enable':false},"
                + "{'id':20,'number':'ORG1','name':'总部','dimtype':'Org','bodysystem':{'id':1},'parent':{'id':2}},"
                + "{'id':21,'number':'Com-ORG2','name':'分部（汇总）','dimtype':'Org','bodysystem':{'id':1},"
                + " 'parent':{'$entity':'fpm_member','id':22}},"
                + "{'id':22,'number':'ORG2','name':'分部','dimtype':'Org','bodysystem':{'id':1},'issum':true},"
                + "{'id':30,'number':'CNY','name':'人民币','dimtype':'Currency','bodysystem':{'id':1}}],"
                + "'fpm_template':[{'id':40,'name':'月度模板','model':{'id':1},"
                + " 'dimsettingentry':[{'plantemplatemember':[{'fbasedataid':{'id':10}}]}]}],"
                + "'fpm_report':[{'id':50,'bodysys':{'id':1},'reportperiod':{'id':11}}]}"));
    }

    private DynamicObject member(long id) {
        return Store.copy(store.find("fpm_member", id));
    }

    private static Pair<Boolean, List<String>> run(List<AbstractDimFormOpValidator> validators) {
        return new DimFormOperateValidator(validators).excute();
    }

    @Test
    public void disablingAMonthPeriodUsedByATemplateGivesBothReasons() {
        Pair<Boolean, List<String>> result = run(DimFormOperateValidateFactory.getDisableValidators("Period", member(10)));
        assertFalse(result.getLeft());
        // Member 10 fails two checks, reported in this order: template 40 references it, and its
        // report cycle is a month or longer.
        assertEquals(Arrays.asList("一月期间已被月度模板模板引用，请解除关联后方可禁用",
                "\u201c2026M1\u201d禁用失败，期间长度大于或等于月的，不允许禁用"), result.getRight());
    }

    @Test
    public void disablingAPeriodOnAReportIsRefusedAndADisabledFreeOneIsOnlyNoted() {
        Pair<Boolean, List<String>> onReport = run(DimFormOperateValidateFactory.getDisableValidators("Period", member(11)));
        // Period 11 is referenced by report 50, and that reference alone refuses disabling it.
        assertEquals(Collections.singletonList("\u201c2026T1\u201d禁用失败，因期间成员已关联资金计划编制单据，无法禁用"), onReport.getRight());
        DimFormOperateValidator free = new DimFormOperateValidator(DimFormOperateValidateFactory.getDisableValidators("Period", member(12)));
        // Member 12 is already disabled and unreferenced, so validation passes. Its id is still
        // returned by getErrorIds, so a listed error id does not mean a failed result.
        assertTrue(free.excute().getLeft());
        assertEquals(Collections.singletonList(12L), free.getErrorIds());
    }

    @Test
    public void enablingAPeriodUnderADisabledParentAndPastItsEndIsRefused() {
        DynamicObject period = member(12);
        // The copy is given its disabled parent 13 as a full object, and its end date of
        // 2020-01-10 is already past.
        period.set("parent", member(13));
        DimFormOperateValidator validator = new DimFormOperateValidator(DimFormOperateValidateFactory.getEnableValidators("Period", period));
        Pair<Boolean, List<String>> result = validator.excute();
        assertFalse(result.getLeft());
        // The two messages come from the disabled parent and the past end date, and both are
        // recorded under id 12.
        assertEquals(2, result.getRight().size());
        assertEquals(Collections.singletonList(12L), validator.getErrorIds());
        // The factory returns no enable validators for the Org type.
        assertTrue(DimFormOperateValidateFactory.getEnableValidators("Org", member(20)).isEmpty());
    }

    @Test
    public void deletingTheSystemOrgOrAGeneratedSummaryOrgIsRefused() {
        // Member 20's number ORG1 equals the system's org number, so deletion is refused.
        assertEquals(Collections.singletonList("ORG1为本体系的责任组织，不可删除。"),
                run(DimFormOperateValidateFactory.getDelValidators("Org", member(20))).getRight());
        assertTrue(run(DimFormOperateValidateFactory.getDelValidators("Org", member(21))).getRight().get(0).startsWith("删除失败,Com-ORG2编报组织"));
        // The sum org 22 itself can be deleted.
        assertTrue(run(DimFormOperateValidateFactory.getDelValidators("Org", member(22))).getLeft());
    }

    @Test
    public void aFailedRootCheckStopsTheOtherChecks() {
        // The root check on member 1 fails, so the usage check on 10 adds nothing, even though
        // template 40 uses member 10.
        Pair<Boolean, List<String>> result = run(Arrays.asList(new DimFormRootOpValidator(member(1), "Period", "delete"),
                new DimForUsedOpValidator(member(10), "Period", "delete")));
        assertEquals(Collections.singletonList("根节点不允许删除。"), result.getRight());
    }

    @Test
    public void theSystemCurrencyCannotBeRemoved() {
        // Currency member 30 is named like system 1's currency and is validated directly, without
        // the wrapping runner.
        Pair<Boolean, List<String>> result = new CurrencyFormDelOpValidator(member(30), "Currency").validate();
        assertFalse(result.getLeft());
        assertEquals(Collections.singletonList("本体系责任组织预置本位币，不可移除处理。"), result.getRight());
    }
}
