/*
 * Read-only lookup tables for the execute-time config, built once at class load. The config has a
 * pre-occupy entry (entryentity) and an actual-occupy entry (entryentity_actual). The tables link
 * each operation name field to its code field and to its entry, and link two time-point name
 * fields to amount name fields. They also map each entry, in both directions, to its business bill
 * field and to the code fields that depend on that bill. Chained, they take a bill field to its
 * entry, then to the code fields in that entry.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 执行时点配置（fpm_executetime）的字段标识。
 * entryentity 为预占分录，entryentity_actual 为实占分录。
 */
public class ExecuteTimeProp {

    /** 操作名称字段 -> 保存操作编码（或金额字段路径）的字段 */
    public static final Map<String, String> OPERATOR_NAME_KEY_MAP;

    /** 操作名称字段 -> 所在分录 */
    public static final Map<String, String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP;

    /** 时点名称字段 -> 随之清空的金额字段 */
    public static final Map<String, String> OPERATOR_NAME_AMOUNT_FIELD_MAP;

    /** 业务单据字段 -> 所在分录 */
    public static final Map<String, String> BUSINESS_BILL_ENTRY_ENTITY_MAP;

    /** 分录 -> 该分录的业务单据字段 */
    public static final Map<String, String> ENTRY_ENTITY_BUSINESS_BILL_MAP;

    /** 分录 -> 该分录中依赖业务单据的操作编码字段 */
    public static final Map<String, Set<String>> ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP;

    static {
        // Seven names map to "...code" fields. The two amount name fields map to amount field
        // holders instead.
        Map<String, String> nameKeyMap = new HashMap<>(16);
        nameKeyMap.put("entry_preemptedtime", "entry_preemptedtimecode");
        nameKeyMap.put("entry_unpreempted", "entry_unpreemptedcode");
        nameKeyMap.put("entry_release", "entry_releasecode");
        nameKeyMap.put("entry_acldeduction", "entry_acldeductioncode");
        nameKeyMap.put("entry_unacldeduction", "entry_unacldeductioncode");
        nameKeyMap.put("entry_releaseacltime", "entry_releaseacltimecode");
        nameKeyMap.put("entry_aclupdatetime", "entry_aclupdatetimecode");
        nameKeyMap.put("entry_factbackamountname", "entry_factbackamountfield");
        nameKeyMap.put("entry_aclupdateamtname", "entry_aclupdateamtfield");
        OPERATOR_NAME_KEY_MAP = Collections.unmodifiableMap(nameKeyMap);

        // The preempted, unpreempted and release fields live in entryentity; the other six live in
        // entryentity_actual. Every key of OPERATOR_NAME_KEY_MAP has a row here.
        Map<String, String> fieldEntryMap = new HashMap<>(16);
        fieldEntryMap.put("entry_preemptedtime", "entryentity");
        fieldEntryMap.put("entry_unpreempted", "entryentity");
        fieldEntryMap.put("entry_release", "entryentity");
        fieldEntryMap.put("entry_acldeduction", "entryentity_actual");
        fieldEntryMap.put("entry_unacldeduction", "entryentity_actual");
        fieldEntryMap.put("entry_releaseacltime", "entryentity_actual");
        fieldEntryMap.put("entry_aclupdatetime", "entryentity_actual");
        fieldEntryMap.put("entry_factbackamountname", "entryentity_actual");
        fieldEntryMap.put("entry_aclupdateamtname", "entryentity_actual");
        OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(fieldEntryMap);

        // The values here are also keys of the two maps above. For example, entry_releaseacltime
        // gives entry_factbackamountname, which gives entry_factbackamountfield in
        // entryentity_actual.
        Map<String, String> amountMap = new HashMap<>(4);
        amountMap.put("entry_releaseacltime", "entry_factbackamountname");
        amountMap.put("entry_aclupdatetime", "entry_aclupdateamtname");
        OPERATOR_NAME_AMOUNT_FIELD_MAP = Collections.unmodifiableMap(amountMap);

        // BUSINESS_BILL_ENTRY_ENTITY_MAP and ENTRY_ENTITY_BUSINESS_BILL_MAP are exact inverses, so
        // a change to one needs the matching change to the other.
        Map<String, String> billEntryMap = new HashMap<>(4);
        billEntryMap.put("entry_businessbill", "entryentity");
        billEntryMap.put("entry_aclbusinessbill", "entryentity_actual");
        BUSINESS_BILL_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(billEntryMap);

        Map<String, String> entryBillMap = new HashMap<>(4);
        entryBillMap.put("entryentity", "entry_businessbill");
        entryBillMap.put("entryentity_actual", "entry_aclbusinessbill");
        ENTRY_ENTITY_BUSINESS_BILL_MAP = Collections.unmodifiableMap(entryBillMap);

        // Each set holds that entry's code fields from OPERATOR_NAME_KEY_MAP, leaving out the two
        // amount field holders: three for entryentity and four for entryentity_actual.
        Map<String, Set<String>> codeMap = new HashMap<>(4);
        codeMap.put("entryentity", Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "entry_preemptedtimecode", "entry_unpreemptedcode", "entry_releasecode"))));
        codeMap.put("entryentity_actual", Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "entry_acldeductioncode", "entry_unacldeductioncode", "entry_releaseacltimecode",
                "entry_aclupdatetimecode"))));
        ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP = Collections.unmodifiableMap(codeMap);
    }
}
