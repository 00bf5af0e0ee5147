/*
 * Runs the standard cost calculation's material checks against one shared CalcCheckContext whose
 * "standCostCalcParam" holds a two-node config BOM: top product P1 (node 10) and child M2 (node 11
 * under it) with aux property 50 and configured code 60. Each test makes the child need a price or
 * setting, expects the check to fail with one detail message and the top keycol in the fail set,
 * then supplies the missing data and expects the same check object to pass. Keys come from
 * CalcKeyHelper with saving on, so cad_keycol records exist for the checks to read.
 */
package kd.macc.cad.algox.calc.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.cad.Records;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.helper.CalcKeyHelper;

/** The standard cost calculation's material checks, run as the calculation runs them. */
class CalcCheckersTest {

    /**
     * Expected prefix of every detail message, matching the child's seeded records: material M2
     * named Frame, aux property 50 mapped through the Color type and value 7 named Red, and
     * configured code 60 numbered CFG1.
     */
    private static final String MAT = "物料【编码：M2；名称：Frame；辅助属性：Color:Red；配置号：CFG1】，";

    private final StandCostCalcParam param = new StandCostCalcParam();

    /**
     * Shared by every check call in a test, so failed keycols from one call stay in the set for
     * the next.
     */
    private final CalcCheckContext ctx = new CalcCheckContext();

    private String top;

    private String child;

    @BeforeEach
    void seed() {
        // Clears the store so each test starts with no cad_keycol records and keys are built
        // fresh.
        Records.reset();
        Records.save("bd_material", "id", 1L, "number", "P1", "name", "Bike");
        Records.save("bd_material", "id", 2L, "number", "M2", "name", "Frame");
        Records.save("bd_auxproperty", "id", 50L, "value", "{\"color\":\"7\"}");
        Records.save("bd_auxproptype", "number", "color", "name", "Color");
        Records.save("bd_auxpropvalue", "id", 7L, "name", "Red");
        Records.save("bd_configuredcode", "id", 60L, "number", "CFG1");
        // With the store empty, CalcKeyHelper joins
        // material_matvers_auxproperty_project_tracknumber_configuredcode_lot, so top is
        // "1_0_0_0_0_0_0" and child is "2_0_50_0_0_60_0".
        top = key(1L, 0L, 0L);
        child = key(2L, 50L, 60L);
        // current-level calculation: the child's failure marks its top product
        param.setCalcCurLevel(true);
        // Pid 0 makes node 10 the root; node 11 points to it as its parent.
        param.getConfigBomInfoList().add(node(10L, 0L, top));
        param.getConfigBomInfoList().add(node(11L, 10L, child));
        ctx.getParams().put("standCostCalcParam", param);
    }

    @Test
    void outSourceMaterialNoSetPrice() {
        outSourcePrice(new OutSourceMaterialNoSetPrice());
    }

    @Test
    void outSourcePriceSettingChecker() {
        outSourcePrice(new OutSourcePriceSettingChecker());
    }

    private void outSourcePrice(AbstractSingleCalcCheckAction check) {
        // Both outsourcing checks share this flow; marking node 11 outsourced makes the child need
        // an outsourcing price.
        param.getConfigBomInfoList().get(1).setOutSource(true);
        assertFails(check.check(ctx), "未维护产品委外标准价目表。");
        // The price is given twice: as a saved cad_outprice record on the child keycol and as id
        // 90 in the parameter's list.
        Records.save("cad_outprice", "id", 90L, "keycol", child);
        param.getOutPriceObjIds().add(90L);
        assertPasses(check.check(ctx));
    }

    @Test
    void outSourceMaterialToDetailChecker() {
        // appointed as outsourced by the wizard scope and only found under a parent
        param.getWizardMatScopInfos().add(Records.obj("matscope", "type", "C", "keycol", child));
        OutSourceMaterialToDetailChecker check = new OutSourceMaterialToDetailChecker();
        assertFails(check.check(ctx), "未展开到最明细。");
        // A root node carrying the child's keycol lets the child be found at top level.
        param.getConfigBomInfoList().add(node(12L, 0L, child));
        assertPasses(check.check(ctx));
    }

    @Test
    void purPriceMaterialNoSetPrice() {
        param.getConfigBomInfoList().get(1).setPurPrice(true);
        // Cost type 5 is the one the later cad_matdimension setting is saved under.
        param.setCostTypeId(5L);
        PurPriceMaterialNoSetPrice check = new PurPriceMaterialNoSetPrice();
        assertFails(check.check(ctx), "未获取到有效成本。");
        // cost info on the keycol is enough
        Records.save("cad_matcostinfo", "id", 80L, "keycol", child);
        param.getPurMatCostInfoMap().put(child, 80L);
        assertPasses(check.check(ctx));
        // the material's dimension setting ignores auxproperty and configuredcode: the price of the bare material counts
        param.getPurMatCostInfoMap().clear();
        Records.save("cad_matdimension", "costtype", 5L, "material", 2L, "auxproperty", false, "configuredcode", false);
        // Keycol "2_0_0_0_0_0_0" differs from child's, so the pass shows the ignored dimensions
        // are dropped before matching.
        Records.save("cad_purprice", "id", 90L, "keycol", key(2L, 0L, 0L));
        param.getPruPriceObjIds().add(90L);
        assertPasses(check.check(ctx));
    }

    @Test
    void calcKeyIsEqualForEqualDimensions() {
        // The second call finds the saved record by its dimension ids and returns its text; aux
        // property 51 matches none, so a new text is made.
        assertEquals(child, key(2L, 50L, 60L));
        assertNotEquals(child, key(2L, 51L, 60L));
    }

    /**
     * Requires exactly one detail message and a fail set of only top, the product above the
     * failing child.
     */
    private void assertFails(SingleCalcCheckContext result, String text) {
        assertFalse(result.isPass());
        assertEquals("查看详情", result.getCheckResult());
        assertEquals(List.of(MAT + text),
                result.getCheckDetailResult().stream().map(CalcCheckDetailResultInfo::getCheckDetailResult).toList());
        assertEquals(Set.of(top), ctx.getFailProductKeycols());
    }

    /**
     * Looks only at the result, not at ctx's fail set.
     */
    private static void assertPasses(SingleCalcCheckContext result) {
        assertTrue(result.isPass());
        assertTrue(result.getCheckDetailResult().isEmpty());
    }

    /**
     * Missing dimensions become 0; a new cad_keycol is saved whenever no record matches.
     */
    private static String key(long material, long auxpty, long configuredCode) {
        return CalcKeyHelper.getCalcKey(Map.of("material", material, "auxproperty", auxpty,
                "configuredcode", configuredCode), new ArrayList<>(), true).getKeycol();
    }

    private static ConfigBomInfo node(long id, long pid, String keycol) {
        ConfigBomInfo node = new ConfigBomInfo();
        node.setId(id);
        node.setPid(pid);
        node.setKeycol(keycol);
        return node;
    }
}
