package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

/**
 * Writes rows straight to the database with one parameterised statement per item.
 */
public class DataSaveServiceImpl {

    /**
     * Runs the statement once per item, its parameters filled in placeholder order by the setter, and fails when an
     * item touched no row.
     *
     * @param sqlSupplier the statement
     * @param dataList    the items
     * @param paramSetter fills the parameter list (second argument) from one item (first argument)
     */
    public void updateAndCheckResult(Supplier<String> sqlSupplier, List<?> dataList, BiConsumer<Object, Object> paramSetter) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(dataList.size());
        for (Object item : dataList) {
            List<Object> itemParams = new ArrayList<>(4);
            paramSetter.accept(item, itemParams);
            params.add(itemParams.toArray());
        }
        int[] counts = DB.executeBatch(sqlSupplier.get(), params);
        for (int count : counts) {
            if (count <= 0) {
                throw new KDBizException(ResManager.loadKDString("数据已被修改或删除，请刷新后重试。",
                        "DataSaveServiceImpl_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }
}
