/*
 * Helpers of the standard cost calculation checks: picking the keycols the wizard scope appoints
 * for given types, and walking a keycol up the configured BOM to the top-level products it belongs
 * to, so a current-level calculation can mark those products as failed.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 计算检查帮助类
 */
public class StandCalcCheckHelper {

    private StandCalcCheckHelper() {
    }

    /**
     * 获取计算范围中指定类型的物料keycol
     *
     * @param scope 计算范围行（type、keycol）
     * @param types 类型
     * @return keycol集合
     */
    public static Set<String> getAppointMat(DynamicObjectCollection scope, List<String> types) {
        Set<String> keycols = new HashSet<>(16);
        for (DynamicObject row : scope) {
            if (types.contains(row.getString("type"))) {
                keycols.add(row.getString("keycol"));
            }
        }
        return keycols;
    }

    /**
     * 向上查找keycol所属的顶层产品，加入failKeycols
     *
     * @param keycol      当前keycol
     * @param pidsMap     <keycol，父节点id集合>
     * @param idMap       <顶层节点id，节点信息>
     * @param failKeycols 受影响的顶层产品keycol
     * @param path        完成的查找路径
     * @param tempPath    当前查找路径，形如k1@k2
     */
    public static void getCalcTopLevelMat(String keycol, Map<String, Set<Long>> pidsMap, Map<Long, ConfigBomInfo> idMap,
                                          Set<String> failKeycols, StringBuilder path, StringBuilder tempPath) {
        Set<Long> pids = pidsMap.get(keycol);
        // 没有父项即为顶层产品
        if (CadEmptyUtils.isEmpty(pids)) {
            failKeycols.add(keycol);
            path.setLength(0);
            path.append(tempPath);
            return;
        }
        for (Long pid : pids) {
            ConfigBomInfo parent = idMap.get(pid);
            if (parent == null) {
                continue;
            }
            String parentKeycol = parent.getKeycol();
            // 路径中已出现的keycol不再查找，避免循环
            if (("@" + tempPath + "@").contains("@" + parentKeycol + "@")) {
                continue;
            }
            int length = tempPath.length();
            tempPath.append('@').append(parentKeycol);
            getCalcTopLevelMat(parentKeycol, pidsMap, idMap, failKeycols, path, tempPath);
            tempPath.setLength(length);
        }
    }
}
