/*
 * Holds shared configuration for dimension member lists. A tree node type is defined for each
 * built-in dimension, and a static table maps each dimension number to a pair of string arrays.
 * The left array lists keys such as btn_delmember and the right lists property keys such as
 * number, name and modifier.name. getFieldByDimensionNumber reads the table;
 * buildByDimensionNumbers turns a comma-separated list of dimension numbers into tree node types,
 * adding root-level nodes for numbers it does not know.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

public class MemberManagerListHelper {
    /**
     * Each dimension node is a root-level, non-leaf type keyed by its DimsionEnums number.
     */
    public static final TmcTreeNodeTypeProp NODE_ORG = new TmcTreeNodeTypeProp(DimsionEnums.ORG.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_PERIOD = new TmcTreeNodeTypeProp(DimsionEnums.PERIOD.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_CURRENCY = new TmcTreeNodeTypeProp(DimsionEnums.CURRENCY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_COMPANY = new TmcTreeNodeTypeProp(DimsionEnums.COMPANY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_SETLTMENT = new TmcTreeNodeTypeProp(DimsionEnums.SETLTMENT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_SUBJECT = new TmcTreeNodeTypeProp(DimsionEnums.SUBJECT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    public static final TmcTreeNodeTypeProp NODE_METRIC = new TmcTreeNodeTypeProp(DimsionEnums.METRIC.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * The one node type whose parent is not ROOT: reporttype nodes sit beneath period nodes.
     */
    public static final TmcTreeNodeTypeProp NODE_REPORTTYPE = new TmcTreeNodeTypeProp("reporttype", NODE_PERIOD, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    /**
     * Keyed by DimsionEnums numbers and filled once in the static block. The map and its arrays
     * are public and mutable, so any caller that changes them changes them for every later lookup.
     */
    public static final Map<String,Pair<String[],String[]>> FIELD_MAP =new HashMap<>(0);
    /**
     * Same property keys as the CUSTOM entry, but the left array also includes btn_sysimport. It
     * is assigned in the static block and returned by getOtherBaseInfoFieldPair.
     */
    public static Pair<String[],String[]> OTHER_BASE_INFO_FIELD_PAIR;

    static {
        // Entries differ per dimension. For example, PERIOD's left array has btn_batchadd instead
        // of btn_addmember, and its right array includes reporttype, startdate and enddate.
        FIELD_MAP.put(DimsionEnums.ORG.getNumber(),Pair.of(new String[]{"btn_delmember", "btn_enable", "btn_disable","btn_sysimport","btn_fileexport","baritemap","syncsumconfig","btn_sort"}, new String[]{"fseq", "longnumber","number","name","level","issum","description","enable","modifier.name","modifytime","enabledate","disabledate","serial"}));
        FIELD_MAP.put(DimsionEnums.PERIOD.getNumber(),Pair.of(new String[]{"btn_batchadd", "btn_enable", "btn_disable","btn_delmember"}, new String[]{"fseq", "longnumber","number","name","reporttype.name","reporttype","startdate","enddate","enable","modifier.name","modifytime","serial"}));
        FIELD_MAP.put(DimsionEnums.SETLTMENT.getNumber(),Pair.of(new String[]{"btn_addmember","btn_delmember", "btn_enable", "btn_disable","btn_sysimport","btn_sort"}, new String[]{"fseq","number","name", "description", "enable","modifier.name","modifytime","serial"}));
        FIELD_MAP.put(DimsionEnums.CURRENCY.getNumber(),Pair.of(new String[]{"btn_delmember", "btn_enable", "btn_disable","btn_sysimport","btn_sort"}, new String[]{"fseq", "number", "name", "description","enable","modifier.name","modifytime","serial"}));
        FIELD_MAP.put(DimsionEnums.COMPANY.getNumber(),Pair.of(new String[]{"btn_addmember","btn_delmember", "btn_enable", "btn_disable","btn_sysimport","btn_sort"}, new String[]{"fseq", "number", "name", "description","relcaporg.name","enable","modifier.name","modifytime","serial"}));
        FIELD_MAP.put(DimsionEnums.SUBJECT.getNumber(),Pair.of(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_sysimport","baritemap","importdata","importdetails","exportdata_expt","exportbylist","exportdata","exportlog","importexport_userset","btn_sort"}, new String[]{"fseq", "fullname","longnumber", "number", "name", "flow", "level", "beginorendmark", "linksubject.name", "ways", "formula", "formulavalue", "enable", "org.name", "modifier.name", "modifytime","description","serial"}));
        FIELD_MAP.put(DimsionEnums.METRIC.getNumber(),Pair.of(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_sysimport"}, new String[]{"fseq", "number", "name", "description", "enable","preset","computeformula","modifier.name","modifytime","serial"}));
        //自定义维度配置
        FIELD_MAP.put(DimsionEnums.CUSTOM.getNumber(),Pair.of(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_sort"}, new String[]{"fseq", "number", "name", "description","enable","modifier.name", "modifytime","serial"}));
        //其他基础信息默认配置
        OTHER_BASE_INFO_FIELD_PAIR = Pair.of(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_sysimport","btn_sort"}, new String[]{"fseq", "number", "name", "description","enable","modifier.name", "modifytime","serial"});
    }

    /**
     * Goes through DimsionEnums.getDimsionByNumber and keys on the enum's own number. The returned
     * Pair holds the map's live arrays, and a dimension with no entry yields null.
     */
    public static Pair<String[],String[]> getFieldByDimensionNumber(String number){
        DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(number);
        return FIELD_MAP.get(dimsionEnums.getNumber());
    }

    public static Pair<String[], String[]> getOtherBaseInfoFieldPair() {
        return OTHER_BASE_INFO_FIELD_PAIR;
    }

    /**
     * Example: "cust1,org,cust1" skips "org" if it matches a built-in node name, creates two
     * separate cust1 nodes, then appends the seven built-in types. Custom nodes come first in
     * input order, and the built-ins are always added whether requested or not. Items are not
     * trimmed, so " org" counts as custom. Empty input returns an empty list with no built-ins.
     */
    public static List<TmcTreeNodeTypeProp> buildByDimensionNumbers(String dimNumbers){
        if (StringUtils.isEmpty(dimNumbers)){
            return new ArrayList<>(0);
        }
        List<TmcTreeNodeTypeProp> tmcTreeNodeTypeProps = Arrays.asList(NODE_ORG, NODE_PERIOD, NODE_CURRENCY,
                NODE_COMPANY, NODE_SETLTMENT, NODE_SUBJECT, NODE_REPORTTYPE);
        List<String> numberList = tmcTreeNodeTypeProps.stream().map(TmcTreeNodeTypeProp::getName).collect(Collectors.toList());
        List<String> numbers = Arrays.stream(dimNumbers.split(",")).collect(Collectors.toList());
        List<TmcTreeNodeTypeProp> customNodeType = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            // Matches against the names of only the seven constants listed above; any other
            // number, known dimension or not, becomes a new root-level custom node.
            if(numberList.contains(number)) continue;
            TmcTreeNodeTypeProp customNode = new TmcTreeNodeTypeProp(number, TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
            customNodeType.add(customNode);
        }
        customNodeType.addAll(tmcTreeNodeTypeProps);
        return customNodeType;
    }
}
