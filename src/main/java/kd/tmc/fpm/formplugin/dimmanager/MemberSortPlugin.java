/*
 * Lets the user reorder the members directly under one parent member, then stores the new order as
 * sort codes. The parent, dimension and body system come from the form's custom parameters. When
 * the form opens, the entry grid is filled from "fpm_member" in current sortcode order, with each
 * row's member id kept in "memberid". Toolbar items move rows to the top or bottom. On "btnok",
 * save() turns grid positions into new sort codes for these members and their related members
 * through MemberSortHelper. It writes them with one batch SQL update, then hands back to the
 * parent view and closes.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.formplugin.domain.dimension.MemberSortVO;
import kd.tmc.fpm.formplugin.helper.MemberSortHelper;

/**
 * 成员排序功能，操作界面
 */
public class MemberSortPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		// Toolbar items are routed to itemClick; the OK button is routed to beforeClick.
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initMemberEntryEntity();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The key is lower-cased before matching, so an item key such as "btnSetTop" still
		// matches.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "btnsettop":
			setTop();
			break;
		case "btnsetbottom":
			setBottom();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control c = (Control) evt.getSource();
		String itemKey = c.getKey().toLowerCase();
		// Saving runs in beforeClick, so it happens before any normal click handling of the
		// button.
		if ("btnok".equals(itemKey)) {	
			save();
		}
	}
	
	/**
	 * The grid row order becomes each member's position, counted from 1: rows for members A, B, C
	 * give A=1, B=2, C=3.
	 */
	private void save() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		int count = entryEntity.size();
		List<Object> ids = new ArrayList<>(count);
		Map<Object, Integer> orgSortMap = new HashMap<>(count);
		int sort = 1;
		for (DynamicObject entryObj : entryEntity) {
			Long memberId = entryObj.getLong("memberid");
			// Keys are boxed Long values; the later lookup with a long id boxes to Long too, so
			// the keys match.
			orgSortMap.put(memberId, sort++);
			ids.add(memberId);
		}
		// Only members still under this parent and still listed in the grid are renumbered.
		QFilter filter = new QFilter("parent", "=", getParentId());
		filter.and(new QFilter("id","in",ids));
		QFilter[] filters = new QFilter[] {filter};
		String selectFields = String.join(",", "level","sortcode","longnumber","id","parent");
		// 所有节点的 - 全路径
		DynamicObjectCollection memberObjColl = QueryServiceHelper.query("fpm_member", selectFields, filters);
		if (EmptyUtil.isEmpty(memberObjColl)) {
			return;
		}
		// 所有当前点和当前点孩子节点
		Set<Long> parentIdSet = memberObjColl.stream().map(memberObj -> memberObj.getLong("id")).collect(Collectors.toSet());
		// This filter takes every member of the same dimension and body system except the ones
		// being sorted, not only their children; MemberSortHelper picks the descendants out of
		// that set.
		DynamicObjectCollection childrenMemberObjColl = QueryServiceHelper.query("fpm_member", selectFields, getAllMemberFilters(parentIdSet));
		// 缓存 新的排序码
		List<MemberSortVO> memberSortVOList = new ArrayList<>(memberObjColl.size());
		for (DynamicObject memberObj : memberObjColl) {
			long pkId = memberObj.getLong("id");
			// Each queried id came from the grid's id list, so the lookup finds a position.
			Integer newSort = orgSortMap.get(pkId);
			int currLevel = memberObj.getInt("level");
			String oldSortCode = memberObj.getString("sortcode");
			String newSortCode;
			// An empty sort code, or one MemberSortHelper rejects for this level, is rebuilt from
			// the parent's code; otherwise only this level's segment is replaced.
			if (EmptyUtil.isEmpty(oldSortCode) || !MemberSortHelper.isValidate(oldSortCode,currLevel)) {
				newSortCode = getSortCodeFromParent(newSort);
			}
			else {
				newSortCode = MemberSortHelper.getNewSortCodeCurrentLevel(oldSortCode, currLevel,newSort);
			}
			MemberSortVO memberSortVO = new MemberSortVO(pkId, oldSortCode, newSortCode);
			memberSortVOList.add(memberSortVO);
			// 处理子节点 sortcode
			memberSortVOList.addAll(MemberSortHelper.getChildMemberSortVO(childrenMemberObjColl, memberSortVO));
		}
		// 保存
		memberSortVOList.sort(Comparator.comparing(MemberSortVO::getMemberId));
		// The binder adds parameters in placeholder order: new sort code first, then member id.
		new DataSaveServiceImpl().updateAndCheckResult(()-> "update t_fpm_member set fsortcode=? where fid=?", memberSortVOList,(sortVo, params) -> {
			List paramList = (List)params;
			MemberSortVO memberSortVO = (MemberSortVO)sortVo;
			paramList.add(memberSortVO.getNewSortCode());
			paramList.add(memberSortVO.getMemberId());
		});
		// The parent view is refreshed, receives the "save" marker, and then this form closes.
		this.getView().sendFormAction(this.getView().getParentView());
		this.getView().returnDataToParent("save");
		this.getView().close();
	}
	
	 
	/**
	 * Builds parent code + "!" + formatted position, using the parent's sortcode, or its
	 * longnumber when sortcode is empty. For position 3 and parent code P, this gives "P!"
	 * followed by formatSortCode(3). Without a parent row, only the formatted position is
	 * returned. The parent is queried again on each call.
	 */
	private String getSortCodeFromParent(int newSort) {
		QFilter filter = new QFilter("id", "=", getParentId());
		String selectFields = String.join(",", "sortcode","longnumber","id");
		DynamicObject parentMember = QueryServiceHelper.queryOne("fpm_member", selectFields, new QFilter[] {filter});
		if (EmptyUtil.isEmpty(parentMember)) {
			return MemberSortHelper.formatSortCode(newSort);
		}
		String parentSortCode = EmptyUtil.isNoEmpty(parentMember.getString("sortcode")) ?
				parentMember.getString("sortcode") : parentMember.getString("longnumber");
		return String.join("!", parentSortCode,MemberSortHelper.formatSortCode(newSort));
	}
	
	private void setTop() {
		SetEntryTop setEntryTop = new SetEntryTop("entryentity",this.getView());
		setEntryTop.invokeOperation();
	}
	
	private void setBottom() {
		SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity",this.getView());
		setEntryBottom.invokeOperation();
	}
	
	private void  initMemberEntryEntity() {
		QFilter[] filters = getMemberFilters();
		String selectFields = String.join(",", "number","name","enable","fullname","description","id");
		// Ordering by sortcode makes the grid start in the stored order.
		DynamicObjectCollection memberObjColl = QueryServiceHelper.query("fpm_member", selectFields, filters,"sortcode");
		if (EmptyUtil.isEmpty(memberObjColl)) {
			return;
		}
		int count = memberObjColl.size();
		IDataModel model = this.getModel();
		// Rows are created in one batch and then filled by index; the row count equals the query
		// count, so every index exists.
		model.batchCreateNewEntryRow("entryentity",count);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int rowIndex = 0;
		for (DynamicObject memberObj : memberObjColl) {
			DynamicObject row = entryEntity.get(rowIndex);
			row.set("number", memberObj.get("number"));
			row.set("name", memberObj.get("name"));
			row.set("enable", memberObj.get("enable"));
			row.set("fullname", memberObj.get("fullname"));
			row.set("description", memberObj.get("description"));
			// "memberid" is the link save() reads to find each member.
			row.set("memberid", memberObj.get("id"));
			rowIndex++;
		}
		this.getView().updateView("entryentity");

	}
	
	private QFilter [] getMemberFilters() {
		//上层成员，维度，模型
		QFilter memberFilter = new QFilter("parent", "=", getParentId());
		memberFilter.and(new QFilter("dimension", "=", getDimensionId()));
		memberFilter.and(new QFilter("bodysystem", "=", getSystemId()));
		return new QFilter[] {memberFilter};
	}
	
	private QFilter [] getAllMemberFilters(Set<Long> parentIds) {
		//上层成员，维度，模型
		QFilter memberFilter = new QFilter("id", "not in", parentIds);
		memberFilter.and(new QFilter("dimension", "=", getDimensionId()));
		memberFilter.and(new QFilter("bodysystem", "=", getSystemId()));
		return new QFilter[] {memberFilter};
	}
	
	
	private Long getParentId() {
		Object parentIdParam = this.getView().getFormShowParameter().getCustomParam("parent");
		// The "parent" parameter must be present; it is parsed from its string form into a Long.
		return Long.valueOf(parentIdParam.toString());
	}
	
	private Long getSystemId() {
		Object systemIdParam = this.getView().getFormShowParameter().getCustomParam("system");
		return Long.valueOf(systemIdParam.toString());
	}
	
	private String getDimType() {
		return (String)this.getView().getFormShowParameter().getCustomParam("dimType");
	}
	
	private Long getDimensionId() {
		// Unlike "parent" and "system", "dimensionid" is cast directly, so it must be passed as a
		// Long.
		return (Long)this.getView().getFormShowParameter().getCustomParam("dimensionid");
	}
}
