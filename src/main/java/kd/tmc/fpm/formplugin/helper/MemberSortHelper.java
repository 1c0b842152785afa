/*
 * Recomputes the '!'-separated sort codes of subject and organisation dimension members after a
 * member gets a new parent, and writes them back in one batch update. updateSortCodeIfParentChange
 * reads the member's stored row to find its previous parent, picks a new code under the new parent
 * and loads the stored descendants by long number. It then passes the member and those rows to
 * getChildMemberSortVO, which follows parent links to rewrite each descendant's code. The
 * remaining helpers format, replace or check single code segments.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.formplugin.domain.dimension.MemberSortVO;

public class MemberSortHelper {

    /**
     * 获取所有父成员的下面的子成员的新排序码
     */
    public static List<MemberSortVO> getChildMemberSortVO(DynamicObjectCollection dynamicObjectCollection,
                                                          MemberSortVO memberSortVO) {
        // Null or empty input yields an empty list, so the caller can add the result without
        // checks.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return new ArrayList<>(0);
        }

        List<MemberSortVO> childMemberSortVOList = new ArrayList<>(10);
        // 父成员id
        Long parentId = memberSortVO.getMemberId();

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long currMemberId = dynamicObject.getLong("id");
            // Only direct children are taken, and a row that is its own parent is skipped. Each
            // child then recurses with its own old and new codes, so the list comes out depth
            // first: a child, its subtree, then the next child.
            if (parentId == dynamicObject.getLong("parent") && parentId != currMemberId) {
                String currOldSortCode = dynamicObject.getString("sortcode");
                String currNewSortCode;
                if (EmptyUtil.isNoEmpty(currOldSortCode)) {
                    // 替换以旧排序码开头的部分，确保不会替换中间的相同字符串
                    String pattern = "^" + Pattern.quote(Objects.toString(memberSortVO.getOldSortCode()));
                    // The quoted parent code is anchored at the start, so only a leading prefix is
                    // swapped. With parent old '0001!0002', new 'ZZZZ' and child '0001!0002!0003',
                    // the result is 'ZZZZ!0003'. A child code without that prefix stays unchanged.
                    Pattern regex = Pattern.compile(pattern);
                    Matcher matcher = regex.matcher(currOldSortCode);
                    // 使用新的排序码替换匹配的部分
                    currNewSortCode = matcher.replaceAll(Matcher.quoteReplacement(memberSortVO.getNewSortCode()));
                } else {
                    currNewSortCode = genSortCode(memberSortVO.getNewSortCode(), dynamicObject);
                }

                MemberSortVO currMemberSortVO = new MemberSortVO(currMemberId, currOldSortCode, currNewSortCode);
                childMemberSortVOList.add(currMemberSortVO);
                childMemberSortVOList.addAll(getChildMemberSortVO(dynamicObjectCollection, currMemberSortVO));
            }
        }
        return childMemberSortVOList;
    }

    /**
     * 获取当前层级的新排序码
     */
    public static String getNewSortCodeCurrentLevel(String oldSortCode, int level, int newSort) {
        // The level is 1-based and must not exceed the segment count, or indexing throws. For
        // example, '0001!0003' with level 2 and newSort 5 gives '0001!0005'.
        String[] sortCodeArr = oldSortCode.split("!");
        String newSortCode = formatSortCode(newSort);
        sortCodeArr[level - 1] = newSortCode;
        return String.join("!", sortCodeArr);
    }

    public static boolean isValidate(String sortCode, int level) {
        String[] sortCodeArr = sortCode.split("!");
        return sortCodeArr.length == level;
    }

    public static String formatSortCode(int newSort) {
        // The value is zero-padded to four digits, so 5 gives '0005', while 12345 stays '12345'
        // and is not cut.
        return String.format("%04d", newSort);
    }

    public static String genSortCode(String parentSortCode, DynamicObject dynamicObject) {
        String number = dynamicObject.getString("number");
        // The first character of the number becomes 'Z', so 'A001' gives 'Z001', and under parent
        // '0001' the result is '0001!Z001'. An empty number makes substring throw.
        String sortCode = "Z" + number.substring(1);
        if (EmptyUtil.isEmpty(parentSortCode)) {
            return sortCode;
        } else {
            return String.join("!", parentSortCode, sortCode);
        }
    }

    public static void updateSortCodeIfParentChange(DynamicObject memberObj) {
        String dimType = memberObj.getString("dimtype");
        // 只处理科目、组织维度成员
        if (!DimsionEnums.SUBJECT.getNumber().equals(dimType) && !DimsionEnums.ORG.getNumber().equals(dimType)) {
            return;
        }

        Object pkValue = memberObj.getPkValue();
        // 查询成员在库中的信息
        String selectFields = String.join(",", "level", "sortcode", "longnumber", "id", "parent");
        // The previous parent is read from the stored row, so this must run before the changed
        // member is saved. A member with no row yet is left alone.
        DynamicObject memberFormDb = QueryServiceHelper.queryOne("fpm_member", selectFields,
                new QFilter[]{new QFilter("id", "=", pkValue)});

        if (memberFormDb == null) {
            return;
        }
        // 当前父级
        DynamicObject parentCurrentObj = memberObj.getDynamicObject("parent");
        long parentCurrentId = parentCurrentObj == null ? 0 : parentCurrentObj.getLong("id");

        // 之前父级
        long parentPreviousId = memberFormDb.getLong("parent");
        String longNumber = memberFormDb.getString("longnumber");

        if (Objects.equals(parentCurrentId, parentPreviousId)) {
            return;
        }

        String memberSortCode = memberFormDb.getString("sortcode");
        // 'Z' orders after every digit, so 'ZZZZ' puts the moved member after four-digit numeric
        // codes when codes are compared as strings.
        String lastSortCode = "ZZZZ";
        List<MemberSortVO> memberSortVOList = new ArrayList<>(10);
        String newSortCode;

        if (parentCurrentId == 0) {//移到了最外层
            newSortCode = lastSortCode;
        } else if (parentPreviousId == 0) {//原先在最外层，移动到某个父级下
            DynamicObject currentParentFromDb = QueryServiceHelper.queryOne("fpm_member", selectFields,
                    new QFilter[]{new QFilter("id", "=", parentCurrentId)});
            String sortCodeParent = currentParentFromDb.getString("sortcode");
            // Under a parent, the new code is the parent's stored code plus a 'ZZZZ' segment, so
            // parent '0001' gives '0001!ZZZZ'. The next branch computes it the same way.
            newSortCode = String.join("!", sortCodeParent, lastSortCode);
        } else {//原先在某父级下，移动到另一父级下
            DynamicObject currentParentFromDb = QueryServiceHelper.queryOne("fpm_member", selectFields,
                    new QFilter[]{new QFilter("id", "=", parentCurrentId)});
            String sortCodeNewParent = currentParentFromDb.getString("sortcode");
            newSortCode = String.join("!", sortCodeNewParent, lastSortCode);
        }


        // 根据长编码查询子成员信息
        QFilter longFilter = new QFilter("longnumber", "like", longNumber + "!" + "%")
                .and(new QFilter("id", "!=", pkValue));
        // The filter matches the stored long number followed by '!', so only rows below the member
        // in the old tree are loaded.
        DynamicObjectCollection childrenMemberObjColl = QueryServiceHelper.query("fpm_member", selectFields, new QFilter[]{longFilter});

        MemberSortVO memberSortVO = new MemberSortVO((Long) pkValue, memberSortCode, newSortCode);
        memberSortVOList.add(memberSortVO);
        memberSortVOList.addAll(getChildMemberSortVO(childrenMemberObjColl, memberSortVO));

        // 按照成员id排序后批量更新排序码
        memberSortVOList.sort(Comparator.comparing(MemberSortVO::getMemberId));

        // The list was reordered by member id, so the depth-first order is not kept. Parameters
        // bind in placeholder order: the new sort code, then the member id.
        new DataSaveServiceImpl().updateAndCheckResult(() -> "update t_fpm_member set fsortcode=? where fid=?",
                memberSortVOList, (item, list) -> {
                    MemberSortVO sortVO = (MemberSortVO) item;
                    List params = (List) list;
                    params.add(sortVO.getNewSortCode());
                    params.add(sortVO.getMemberId());
                });

    }
}
