/*
 * Each public method runs one AlgoX job over the DataSet it is given and returns the size of the
 * job's result. It wraps the input in a new session named "MfgAllocImport" plus a method-specific
 * suffix, groups rows by a fixed set of dimension fields, and hands each group to a reduce
 * function built from the input row metadata and the caller's parameter map. The function's output
 * goes to a DataSetOutput typed with that function's target row meta. The session is committed
 * with a 60-minute limit, and the output is then read back by id. No state is shared between
 * calls, because every call creates its own session.
 */
package kd.macc.cad.algox.mfgfee.importer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.function.AuxProdToBasicProdBillImportFun;
import kd.macc.cad.algox.function.NonProAndPoolToBasImpFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeAuxProdImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeInnerCostcenterImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeNonProdImporterFunction;

/**
 * 制造费用结转单引入成本中心内分配单
 */
public class MfgFeeImportAlgoxService {

    /**
     * Used only to report the elapsed time of the auxiliary-production import.
     */
    private static final Log LOG = LogFactory.getLog(MfgFeeImportAlgoxService.class);

    /**
     * 使用算法X进行计算
     */
    private static final String ALGOX_KEY_PRE = "MfgAllocImport";

    /**
     * Because "id" is a grouping key, rows with different ids never share a group;
     * innerCostCenterBillImport uses these keys when bills are not merged.
     */
    private static String[] groupByFields = {"id", "org", "costaccount", "manuorg", "period", "costcenter", "subelement", "expenseitem",
        "productgroup", "costdriver", "costobject", "outsourcetype"};
    /**
     * These are the non-merge keys without "id" and "expenseitem". Rows from different source
     * bills, or with different expense items, fall into one group when all the remaining
     * dimensions match.
     */
    private static String[] mergeGroupByFields = {"org", "costaccount", "manuorg", "period", "costcenter", "subelement",
        "productgroup", "costdriver", "costobject", "outsourcetype"};

    /**
     * 非生产与池分配单计算逻辑
     */
    public int nonProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
        // 创建算法会话
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE +"-"+ "nonProd");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        // The grouping below includes "expenseitem", so each expense item of a cost center in a
        // period is reduced as its own group.
        MfgFeeNonProdImporterFunction func = new MfgFeeNonProdImporterFunction(ds.getRowMeta(), paramMap);

        // 汇总条件
        DataSetX mainDs = processingAllocDx.groupBy(new String[]{"org", "costaccount", "manuorg", "period",
                "costcenter", "expenseitem"}).reduceGroup(func);

        // The output id is taken before commit because it is the only handle for reading the
        // result back once the session has run.
        DataSetOutput resultSet = new DataSetOutput(MfgFeeNonProdImporterFunction.targetRowMeta);
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            // Blocks for up to 60 minutes; both timeout exceptions reach the caller unchanged, and
            // the count below is then never computed.
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }

        // Reading only works after a successful commit, since only then does the output hold the
        // reduced rows.
        DataSet dataSet = session.readDataSet(resultId);
        return dataSet.count("row", false);
    }

    /**
     * 辅助生产分配单引入算法
     */
    public int auxProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
        // Start time for the elapsed-time log, which covers building and committing the session
        // but not the read-back.
        long time = System.currentTimeMillis();
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE +"-"+ "auxProd");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        MfgFeeAuxProdImporterFunction func = new MfgFeeAuxProdImporterFunction(ds.getRowMeta(), paramMap);

        // Unlike the non-production import, "expenseitem" is not a key here, so all expense items
        // of one cost center in a period form a single group.
        DataSetX mainDs = processingAllocDx.groupBy(new String[]{"org", "costaccount", "manuorg", "period",
                "costcenter"}).reduceGroup(func);

        DataSetOutput resultSet = new DataSetOutput(MfgFeeAuxProdImporterFunction.targetRowMeta);
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }

        LOG.info("辅助生产分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
        DataSet dataSet = session.readDataSet(resultId);
        return dataSet.count("row", false);
    }

    /**
     * 从非辅助生产费用（制造费用引入发生额），生产费用池引入到生产费用池结转单 - {作为基本生产分配单}
     */
    public int basProdFroNonProAndPooImp(DataSet dataSet, Map<String, Object> paramMap) {
        // 创建算法会话
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE +"-"+ "basicFromNotAux");
        Input processingAllocInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        // The grouping keys below add "productgroup" to the non-production keys, so each product
        // group of an expense item is reduced separately.
        NonProAndPoolToBasImpFunction function = new NonProAndPoolToBasImpFunction(dataSet.getRowMeta(),paramMap);
        // 汇总条件
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "period",
                "costcenter", "expenseitem","productgroup"}).reduceGroup(function);

        DataSetOutput dataSetOutput = new DataSetOutput(NonProAndPoolToBasImpFunction.targetRowMeta);
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        // The result is read back and counted only after commit has returned normally.
        return session.readDataSet(resultId).count("row", false);
    }

    /**
     * 从 辅助费用（辅助生产发生额），辅助费用（作业成本核算引入）生产辅助分配单引入到生产费用池结转单 - {作为基本生产分配单}
     */
    public int basicProFroAuxProImp(DataSet dataSet, Map<String, Object> paramMap) {
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE +"-"+ "basicFromAux");
        Input processingAllocInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        AuxProdToBasicProdBillImportFun function = new AuxProdToBasicProdBillImportFun(dataSet.getRowMeta(),paramMap);

        // Groups are keyed on "benefcostcenter", so rows are collected per benefiting cost center
        // rather than per source cost center.
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "period",
                "benefcostcenter"}).reduceGroup(function);

        DataSetOutput dataSetOutput = new DataSetOutput(AuxProdToBasicProdBillImportFun.targetRowMeta);
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        return session.readDataSet(resultId).count("row", false);
    }
    /**
     * 从成本中心内分配单引入生成对作对账单
     */
    public int innerCostCenterBillImport(DataSet ds, Map<String, Object> paramMap) {
        // 创建算法会话
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE +"-"+ "innerCostCenter");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        MfgFeeInnerCostcenterImporterFunction func = new MfgFeeInnerCostcenterImporterFunction(ds.getRowMeta(), paramMap);

        // 汇总条件
        DataSetX mainDs;
        // Unboxing cast: a missing "isMergeBill" entry throws NullPointerException, and a
        // non-Boolean value throws ClassCastException. Example: true selects mergeGroupByFields,
        // so two bills with equal dimensions become one group.
        boolean isMergeBill = (boolean) paramMap.get("isMergeBill");
        if (isMergeBill){
            mainDs =processingAllocDx.groupBy(mergeGroupByFields).reduceGroup(func);
        }else {
            mainDs =processingAllocDx.groupBy(groupByFields).reduceGroup(func);
        }

        DataSetOutput resultSet = new DataSetOutput(MfgFeeInnerCostcenterImporterFunction.targetRowMeta);
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            // The same commit contract applies as in the other imports: the 60-minute limit, with
            // timeouts rethrown to the caller.
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }

        DataSet dataSet = session.readDataSet(resultId);
        return dataSet.count("row", false);
    }

}
