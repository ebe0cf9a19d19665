/*
 * Allocates project-cost fee bills in two modes: within a cost center, where each bill's amount is
 * spread over cost objects by standard values, and between cost centers, where amounts go to
 * beneficiary centers and are passed on through further allocation rounds. Each public entry
 * method opens an allocation report and calls its do-method. It then copies the collected error
 * tuples (check-item code, cost center id, message) into the report, and in a finally block saves
 * the report and puts the report status and id into the result map. The do-methods build their
 * results with DataSet joins, log and exclude bills that lack standards or have zero totals, and
 * then round the shares. They write entries and bill status with direct SQL inside a new
 * transaction. For profit-center cost accounts, beneficiaries are filtered by profit center, and a
 * params entry "costdriver" can swap a bill's cost driver.
 */
package kd.macc.pct.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.pct.algox.function.CostCenterAllocFunction;
import kd.macc.pct.algox.function.ProfitCenterFilterFunction;
import kd.macc.pct.algox.utils.MfgfeeAllocHelper;
import kd.macc.pct.mservice.api.CostCenterAllocService;

/**
 * Description:	 项目成本_成本中心内及成本中心间费用分配
 */
public class CostCenterAllocServiceImpl implements CostCenterAllocService {

    private static final Log logger = LogFactory.getLog(CostCenterAllocServiceImpl.class);

    /**
     * Columns taken from the standard-value side of the within-center joins: the beneficiary cost
     * object and its standard value.
     */
    public static final String[] BENEF_COLUMNS = new String[]{"costobject","value"};
    /**
     * Bill columns kept when the within-center result is left-joined back onto the bills, so bills
     * without a match keep their own fields with a null cost object and value; qtyprecision is the
     * literal 10 selected in the bill query.
     */
    public static final String[] ALLOC_COLUMNS = new String[]{"id","billno","costdriver","costdrivername","costcenter","costcentername","qtyprecision","costdriverqty","amount"};

    /**
     * Fallback amount scale used when the cost account's currency reports no precision.
     */
    private static final int DEFAULT_AMT_PRECISION = 2;

    /* 单据更新分配状态 */
    public static final String BILL_UPDATE_ALLOC_SQL = "update t_pct_costcenterinalloc set fallocstatus=?,fbillstatus=?,falloctype='1',fallocorid=?,falloctime=? where fid in ";
    /* 成本中心内费用分配明细 */
    public static final String INSERT_BILL_ALLOC_DETAIL = "insert into t_pct_ccinallocentry(fid,fentryid,fcostobjectid,fallocamt,fallocvalue,fseq,fconvermethod,fprojectnumberid,fwbsid,fprojectcnyid,fexratetableid) values(?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * The id list is appended as produced by setToSql, e.g. "(1,2,3)"; callers split ids into
     * chunks of 1000 before building each statement.
     */
    public static final String DELETE_BILL_ALLOC_DETAIL = "delete from t_pct_ccinallocentry where fid in ";
    /* 单据页面字段分配动因数量更新 */
    public static final String UPDATE_BILL_COSTDRIVER = "update t_pct_costcenterinalloc set fcostdriverqty=? where fid = ?";

    /** 成本中心间费用分配执行日志相关*/
    public static final String DELETE_CCBTW_ENTRY_SQL = "delete from t_pct_ccallocentry where fid in %s";
    /* 插入日志 */
    public static final String INSERT_CCBTW_ENTRY_SQL = "insert into t_pct_ccallocentry(fid,fseq,fentryid,fbenefcostcenterid,fallocvalue,fallocamt) values(?,?,?,?,?,?)";
    /* 成本中心间费用分配更新状态 */
    public static final String UPDATE_CCBTW_ENTRY_SQL = "update t_pct_costcenteralloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";
    /**
     * Written when the allocation status is anything but the confirm value; BILL_STATUS_AUDITED is
     * written on confirm and also restricts the standards read in getMulStandOnCostCenter.
     */
    private static final String BILL_STATUS_SAVED = "A";
    private static final String BILL_STATUS_AUDITED = "C";

    /**
     * Wraps doFeeInnerCostcenterAlloc with report handling: status "1" means the run finished,
     * even if it recorded per-bill errors, and any exception gives status "0" with a single
     * generic failure message.
     */
    @Override
    public Map<String, Object> feeInnerCostcenterAlloc(Long orgId,Long costaccountId, Long periodId, List<Long> allocIds, Map<String, Object> params) {

        Map<String,Object> result = null;
        // These lookups and initReport run before the try, so a failure here reaches the caller
        // directly and no report is saved.
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costaccountId);
        Long currencyId = CurrencyHelper.getCurrency(costaccountId);
        // A null currency is passed as 0 so the report can still be created.
        AllocReport report = AllocReportHelper.initReport(orgId,costaccountId,periodId,currencyId==null?0L:currencyId,"13","pct");
        try{
            logger.info("项目成本-成本中心内费用分配开始");
            result = doFeeInnerCostcenterAlloc(orgId,costaccountId,periodId,allocIds,groupCostaccountType, params);

            if(result!=null) {
                List<Object[]> allocErrorMsgs = (List<Object[]>) result.get("errorMsg");
                // The check items are registered under codes 6, 3 and 4, the same codes used as
                // the first element of the error tuples, so each detail added below names a
                // registered item.
                AllocReportHelper.addCheckItem(report,"6",ResManager.loadKDString("获取复合成本动因分配标准值。","MaterialImportConfirmAllocAction_3","macc-cad-mservice"));
                AllocReportHelper.addCheckItem(report,"3",ResManager.loadKDString("未维护分配标准或未匹配到分配标准值。","MaterialImportConfirmAllocAction_4","macc-cad-mservice"));
                AllocReportHelper.addCheckItem(report,"4",ResManager.loadKDString("分配标准值合计值等于0。","MaterialImportConfirmAllocAction_5","macc-cad-mservice"));
                if(!CadEmptyUtils.isEmpty(allocErrorMsgs)) {
                    for(Object[] errorMsg:allocErrorMsgs){
                        // Each tuple is cast by position: code string, cost center id (0 for
                        // run-level errors), message text.
                        AllocReportHelper.addCheckDatail(report,(String)errorMsg[0],(Long) errorMsg[1],(String) errorMsg[2]);
                    }
                }
            }
            if(result==null) result = new HashMap<>(2);
            result.put("status","1");
        }catch(Exception ex){

            logger.error("项目成本-成本中心内费用分配发生异常",ex);
            if(result==null) {
                result = new HashMap<>(2);
            }
            // Any errors gathered before the exception are replaced by the single failure message
            // below.
            result.put("status","0");
            List<Object[]> errorMsgs = new ArrayList<>(10);
            errorMsgs.add(new Object[]{"4", 0L,ResManager.loadKDString("成本中心内费用分配失败。","CostCenterAllocServiceImpl_0","macc-pct-mservice")});
            result.put("errorMsg",errorMsgs);
        }finally{
            // Runs whether or not the allocation threw, so every run that got this far leaves a
            // saved report; the report fields are added only when a result map exists.
            AllocReportHelper.saveReport(report);
            if(result!=null) {
                result.put("reportStatus",report.getStatus());
                result.put("reportId",report.getReportId());
            }

        }
        return result;
    }

    // 成本中心内费用分配：按分配标准值把单据金额分配到成本对象
    public Map<String, Object> doFeeInnerCostcenterAlloc(Long orgId,Long costaccountId, Long periodId, List<Long> allocIds, Tuple2<Boolean, String> groupCostaccountType, Map<String, Object> params) {

        // The returned map always holds the live errorMsg list; every early return leaves only the
        // errors recorded so far and writes nothing to the database.
        Map<String,Object> result = new HashMap<>(10);
        List<Object[]> errorMsgs = new ArrayList<>(10);
        result.put("errorMsg",errorMsgs);

        //计算金额精度
        Integer amtprecision = CurrencyHelper.getAmtprecision(costaccountId);
        if (amtprecision == null)
            amtprecision = DEFAULT_AMT_PRECISION;

        // Reading pct_costcenterinalloc with its entry projects yields one row per entry; distinct
        // collapses duplicates so each bill keeps one row per distinct project number.
        QFilter idfilter = new QFilter("id","in",allocIds) ;
        DataSet allocBills
                = QueryServiceHelper.queryDataSet("doFeeInnerCostcenterAlloc",
                "pct_costcenterinalloc",
                "id,billno,benefcostcenter costcenter,costdriver,costdriver.name costdrivername,benefcostcenter.name costcentername,profitcenter,entryentity.projectnumber projectnumber,10 qtyprecision,costdriverqty,amount",
                idfilter.toArray(), null).distinct();

        // 用参数中指定的分配动因替换单据上的分配动因
        allocBills = dealCostdriver(allocBills, params);

        // The copy is iterated so that the original allocBills stays available for the joins
        // below.
        Set<Long> costDriverIds = new HashSet<>(10);
        allocBills.copy().forEach(s->costDriverIds.add(s.getLong("costdriver")));
        String complexDiyNestTips = null;
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Standard values per cost object for the collected drivers; complex-driver values fetched
        // next are reshaped to the same column list before the union.
        DataSet stdValueDiy = mfgfeeAllocHelper.getCostObjectStdData(orgId,costaccountId,periodId, "pct",costDriverIds, groupCostaccountType);

        try {
            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId,costaccountId,periodId,"pct",new ArrayList<>(costDriverIds),"COSTOBJECT", false, groupCostaccountType);
            if(complexDs != null) {
                // Constant placeholders (id 0, empty billno and billtypenum, unit 0) fill columns
                // the complex source lacks.
                complexDs = complexDs.select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,costobject,project,value,'' as billtypenum,0 as unit");
                stdValueDiy = stdValueDiy.union(complexDs);
            }
        }catch(Exception e) {
            logger.error("复合成本动因无法获取分配标准值",e);
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。","CostCenterAllocServiceImpl_1","macc-pct-mservice");
        }

        // A failure to read complex-driver values stops the whole run with one code 6 error,
        // instead of allocating on incomplete standards; nothing has been saved at this point.
        if(complexDiyNestTips != null) {
            errorMsgs.add(new Object[]{"6", 0L, complexDiyNestTips});
            return result;
        }

        // Summing by driver, org, manufacturing org, cost center, cost object and project merges
        // plain and complex rows, so a cost object that appears in both gets one combined value;
        // the select after it fixes the column order.
        stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,costobject,project,sum(value) value group by costdriver,org,manuorg,costcenter,costobject,project");
        stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,costobject,project,value");

        // Bills are split on projectnumber: a bill with a project matches only standard values of
        // that project, while a bill without one matches every value for its driver and cost
        // center whatever the project.
        DataSet billProjectExistDs = allocBills.copy().filter("projectnumber>0");
        DataSet billProjectNotExistDs = allocBills.copy().filter("projectnumber=0");

        // 有项目的单据按项目匹配分配标准值
        DataSet allocPJResult = billProjectExistDs.join(stdValueDiy, JoinType.INNER)
                .on("costdriver","costdriver").on("costcenter","costcenter")
                .on("projectnumber","project")
                .select(new String[]{"id","profitcenter"},BENEF_COLUMNS).finish();

        // 无项目的单据
        DataSet allocPJNResult = billProjectNotExistDs.join(stdValueDiy, JoinType.INNER)
                .on("costdriver","costdriver").on("costcenter","costcenter")
                .select(new String[]{"id","profitcenter"},BENEF_COLUMNS).finish();

        // The inner joins drop bills with no matching value; the left join further down brings
        // them back with a null cost object so they can be reported.
        DataSet allocResult = allocPJResult.union(allocPJNResult);

        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costaccountId);
        if(isProfitCenter) {
            // For profit-center cost accounts, the rows of each bill go through
            // dealCostobjectFilter, and rows whose cost object it clears are removed before totals
            // are taken.
            allocResult = dealCostobjectFilter(allocResult,orgId);
        }
        // Left join from the bills keeps every bill: one row per matched cost object, or a single
        // row with null cost object and value when nothing matched.
        allocResult = allocBills.leftJoin(allocResult).on("id","id").select(ALLOC_COLUMNS,BENEF_COLUMNS).finish();

        //处理没有维护分配标准的错误单据, 发生错误不生成
        DataSet withoutStandard = allocResult.copy().filter("costdriver=0");
        // Bills whose driver is 0 are reported with only the bill number as the format argument.
        getErrorMsgObj(withoutStandard,errorMsgs,"3",ResManager.loadKDString("单据编号%s未维护分配标准。","CostCenterAllocServiceImpl_2","macc-pct-mservice"), false);

        //处理有分配标准但没有对应标准值的错误单据。
        DataSet withqtyStandard = allocResult.copy().filter("costdriver>0 and costobject is null");
        // A driver is set but no value matched; the bill number and driver name fill the two
        // placeholders.
        getErrorMsgObj(withqtyStandard, errorMsgs,"3",ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”未匹配到分配标准值。","CostCenterAllocServiceImpl_3","macc-pct-mservice"), true);

        // 合计分配动因
        DataSet billTotalValue = allocResult.copy().groupBy(new String[]{"id"}).sum("value","totalvalue").finish();
        // Per-bill totals are joined back so each row carries its bill's sum, e.g. values 30 and
        // 70 give totalvalue 100 on both rows.
        allocResult = allocResult.join(billTotalValue,JoinType.INNER)
                .on("id","id")
                .select(allocResult.getRowMeta().getFieldNames(),new String[]{"totalvalue"}).finish();
        DataSet totalValueEqualsZero = allocResult.copy().filter("totalvalue=0");
        // One message is added per row, so a bill whose several cost objects all have value 0
        // produces several messages.
        getErrorMsgObj(totalValueEqualsZero, errorMsgs,"4", ResManager.loadKDString("单据编号%1$s，分配标准“%2$s”分配标准值合计值等于0。","CostCenterAllocServiceImpl_4","macc-pct-mservice"), true);

        // Only rows with a nonzero total, a nonzero own value and a real cost object are
        // allocated, so bills that raised errors are left out of the save and keep their earlier
        // entries and status.
        allocResult = allocResult.filter("totalvalue!=0 and value!=0 and costobject>0");
        // With nothing left to allocate the run returns without opening a transaction.
        if(allocResult.isEmpty()){
            return result;
        }
        // Shares are proportional: amount 1000 over values 30 and 70 gives allocamount 300 and
        // 700, costdriverqty is split the same way, and seq starts at 0 for the reduce step.
        allocResult = allocResult.addField("amount*value/totalvalue","allocamount")
                .addField("costdriverqty*value/totalvalue","allocqty")
                .addField("0","seq");
        // CostCenterAllocFunction works on all rows of one bill with the amount precision; its
        // output must still carry id, costobject, allocamount, value, seq and totalvalue, which
        // allocResultSave reads.
        allocResult = allocResult.groupBy(new String[]{"id"}).reduceGroup(new CostCenterAllocFunction(allocResult.getRowMeta(), amtprecision));
        // 在新事务中保存分配结果
        try(TXHandle h = TX.requiresNew()){
            allocResultSave(allocResult, params);
        }
        return result;
    }

    /**
     * Same report handling as the within-center entry, with the extra check item 5 for circular
     * allocation found by allocRecurrence.
     */
    @Override
    public Map<String, Object> feeBetweenCostcenterAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds, Map<String, Object> params) {

        Map<String,Object> result = null;
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costaccountId);
        Long currencyId = CurrencyHelper.getCurrency(costaccountId);
        AllocReport report = AllocReportHelper.initReport(orgId,costaccountId,periodId,currencyId==null?0L:currencyId,"12","pct");
        try{
            logger.info("项目成本-成本中心间费用分配开始");
            // Exceptions from the do-method, including the round limit thrown in allocRecurrence,
            // end up in the catch below with status "0".
            result = doFeeBetweenCostcenterAlloc(orgId,costaccountId,periodId,allocIds,groupCostaccountType, params);
            if(result!=null) {
                List<Object[]> allocErrorMsgs = (List<Object[]>) result.get("errorMsg");
                AllocReportHelper.addCheckItem(report,"6",ResManager.loadKDString("获取复合成本动因分配标准值。","MaterialImportConfirmAllocAction_3","macc-cad-mservice"));
                AllocReportHelper.addCheckItem(report,"3",ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。","MaterialImportConfirmAllocAction_4","macc-cad-mservice"));
                AllocReportHelper.addCheckItem(report,"4",ResManager.loadKDString("分配标准值合计值等于0。","MaterialImportConfirmAllocAction_5","macc-cad-mservice"));
                AllocReportHelper.addCheckItem(report,"5",ResManager.loadKDString("存在循环分配。","MaterialImportConfirmAllocAction_5","macc-cad-mservice"));
                if(!CadEmptyUtils.isEmpty(allocErrorMsgs)) {
                    for(Object[] errorMsg:allocErrorMsgs){
                        AllocReportHelper.addCheckDatail(report,(String)errorMsg[0],(Long) errorMsg[1],(String) errorMsg[2]);
                    }
                }
            }
            if(result==null) result = new HashMap<>(2);
            result.put("status","1");
        }catch(Exception ex){
            logger.error("项目成本-成本中心间费用分配发生异常",ex);
            if(result==null) result = new HashMap<>(2);
            result.put("status","0");
            List<Object[]> errorMsgs = new ArrayList<>(10);
            errorMsgs.add(new Object[]{"4", 0L,ResManager.loadKDString("成本中心间费用分配失败。","CostCenterAllocServiceImpl_5","macc-pct-mservice")});
            result.put("errorMsg",errorMsgs);
        }finally{
            AllocReportHelper.saveReport(report);
            if(result!=null) {
                result.put("reportStatus",report.getStatus());
                result.put("reportId",report.getReportId());
            }
        }
        return result;
    }


    /**
     * Each bill's amount goes to the beneficiary centers in its cost center's standard for the
     * bill's expense item, and a beneficiary that has its own standard for that item passes its
     * share on. Rounds repeat until every share rests on a center with no further standard or
     * falls back on its own sender.
     */
    public Map<String, Object> doFeeBetweenCostcenterAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds, Tuple2<Boolean, String> groupCostaccountType, Map<String, Object> params) {

        Map<String,Object> result = new HashMap<>(10);
        List<Object[]> errorMsgs = new ArrayList<>(10);
        result.put("errorMsg",errorMsgs);

        //计算金额精度
        Integer amtprecision = CurrencyHelper.getAmtprecision(costaccountId);
        if (amtprecision == null)
            amtprecision = DEFAULT_AMT_PRECISION;

        QFilter idfilter = new QFilter("id","in",allocIds) ;
        // One row per bill from pct_costcenteralloc, joined to the cost center, expense item and
        // driver for names and numbers.
        DataSet allocBills
                = QueryServiceHelper.queryDataSet("doFeeBetweenCostcenterAlloc",
                "pct_costcenteralloc",
                "id,billno,manuorg,costcenter,costcenter.name as costcentername,amount,"
                        + "expenseitem,projectnumber,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,"
                        + "costdriver,costdriver.name costdrivername,profitcenter",
                new QFilter[]{idfilter},
                null);
        // entryid and baseunit are added as null columns so the later groupings by id and entryid
        // and the fixed select lists find them; amount is renamed allocamount and every row is
        // tagged type 'bill'.
        allocBills = allocBills.addNullField("entryid")
                .addNullField("baseunit")
                .select("id,billno,manuorg,costcenter,costcentername,entryid,expenseitem,projectnumber,expenseitemname,expenseitemnumber,amount allocamount,baseunit,'bill' as type,profitcenter");

        // 用参数中指定的分配动因替换单据上的分配动因
        allocBills = dealCostdriver(allocBills, params);

        // 校验成本中心是否维护了多个分配标准
        DataSet mulStandOnCostCenter = getMulStandOnCostCenter(orgId, costaccountId, periodId, "pct");
        // Bills whose cost center appears in both a direct standard and a group standard get a
        // code 2 message; the run continues and these bills are still allocated.
        DataSet standOnCostCenterDataSet = allocBills.copy().join(mulStandOnCostCenter, JoinType.INNER).on("costcenter", "costcenter")
                .select(allocBills.getRowMeta().getFieldNames(), new String[0])
                .finish();

        getErrorMsgObj(standOnCostCenterDataSet, errorMsgs, "2",
                ResManager.loadKDString("单据编号%s,成本中心维护了多个分配标准。", "CostCenterAllocServiceImpl_6", "macc-pct-mservice")
                , false);

        String complexDiyNestTips = null;
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Cost-center standards give, per sending center and expense item, the driver and the
        // beneficiary centers; their driver ids scope every value lookup below.
        DataSet costCenterStd = mfgfeeAllocHelper.getCostCenterStd(orgId, costaccountId, "pct", periodId);

        Set<Long> costDriverIds = new HashSet<>(16);
        for (Row row : costCenterStd.copy()) {
            costDriverIds.add(row.getLong("costdriver"));
        }

        // 获取分配标准值
        //1. 非自定义录入的分配标准值
        DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(
                orgId, costaccountId, periodId, "pct", costDriverIds, groupCostaccountType);
        //2. 自定义录入的分配标准值
        DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(
                orgId, costaccountId, periodId, "pct", costDriverIds, groupCostaccountType);

        // 增加复合成本动因录入的分配标准值
        try {
            // Complex-driver values are added in two ways: custom-entered ones go into stdValueDiy
            // with placeholder columns, and non-custom ones gain unit 0 and are merged with
            // stdValueNotDiy, or replace it when it is null.
            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(
                    orgId, costaccountId, periodId, "pct", new ArrayList<>(costDriverIds),
                    "COSTCENTER", false, groupCostaccountType);
            if(complexDs != null) {
                complexDs = complexDs.select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,benefcostcenter,value,0 as unit,'' as billtypenum");
                stdValueDiy = stdValueDiy.union(complexDs);
            }
            DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(
                    orgId, costaccountId, periodId, "pct", new ArrayList<>(costDriverIds), false, groupCostaccountType);
            if(complexNotDiyDs != null) {
                complexNotDiyDs = complexNotDiyDs.addField("0","unit");
                if(stdValueNotDiy != null) {
                    stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
                }else {
                    stdValueNotDiy = complexNotDiyDs;
                }
            }
        }catch(Exception e) {
            logger.error("复合成本动因无法获取分配标准值",e);
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。","CostCenterAllocServiceImpl_7","macc-pct-mservice");
        }
        // As in the within-center run, a failed complex-driver read stops here with a code 6 error
        // before anything is saved.
        if(complexDiyNestTips != null) {
            errorMsgs.add(new Object[]{"6", 0L, complexDiyNestTips});
            return result;
        }
        // Both sets are summed per key so duplicate entries add up; custom values are keyed by
        // sender and beneficiary pair, non-custom ones only by the center they describe.
        stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
        stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
        stdValueNotDiy = stdValueNotDiy.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,unit");
        stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");

        //非自定义录入的分配标准值按受益成本中心匹配
        DataSet notDiyResult = costCenterStd.join(stdValueNotDiy, JoinType.LEFT)
                .on("costdriver", "costdriver").on("benefcostcenter", "costcenter")
                .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}
                        , new String[]{"costcenter as benefcostcenter", "value"}).finish();

        // Custom values are entered for a sender and beneficiary pair, so all three keys must
        // match; both LEFT joins keep standards without values as rows with null value.
        DataSet diyResult = costCenterStd.join(stdValueDiy.copy(), JoinType.LEFT)
                .on("costdriver", "costdriver").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}
                        , new String[]{"benefcostcenter", "value"}).finish();

        // Each standard now has a row from each source, one of which usually has a null value; the
        // steps below keep the valued rows and fill the rest.
        DataSet stdAndValue = notDiyResult.union(diyResult);

        // 未指定成本中心的自定义分配标准值
        DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0");

        // 处理未获取到分配标准值的场景
        // 1.按已有的成本中心分组，这里避免出现成本中心有值但都没取到分配标准值
        DataSet value_is_null = stdAndValue.filter("value is null").groupBy(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "benefcostcenter", "value"}).finish()
                .addField("0L", "unit");

        // 取到分配标准值的受益成本中心
        DataSet value_is_not_null = stdAndValue.filter("value is not null");
        // Centers with at least one valued row; their null-value rows are dropped below instead of
        // being filled from the values without a cost center, so one center never mixes both
        // sources.
        Set<Long> allocCostcenters = new HashSet<>(16);
        for (Row row : value_is_not_null.copy()) {
            allocCostcenters.add(row.getLong("costcenter"));
        }

        // setToSql gives "(-1)" when the set is empty, which keeps the filter valid when no center
        // got a value.
        value_is_null = value_is_null.filter("costcenter not in " + setToSql(new ArrayList<>(allocCostcenters)));

        // 未取到值的成本中心用未指定成本中心的分配标准值补充
        value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver").on("manuorg", "manuorg")
                .select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}
                        , new String[]{"benefcostcenter", "value"}).finish()
                .select(value_is_not_null.getRowMeta().getFieldNames());

        // 2.取到分配标准值的成本中心和未取到分配标准值的成本中心合并
        stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");

        // Only stdAndValue is used from here on; allocRecurrence reads it again through copy() in
        // every round.
        stdValueDiy.close();
        stdValueNotDiy.close();
        //关联分配单上的成本中心，费用项目，得到分配标准值
        allocBills = allocBills.join(stdAndValue.copy(), JoinType.LEFT).on("costcenter", "costcenter")
                .on("expenseitem", "expenseitem").on("manuorg", "manuorg")
                .select(allocBills.getRowMeta().getFieldNames(),
                        new String[]{"unit", "costdriver", "benefcostcenter", "value"}).finish();

        // 根据利润中心过滤受益成本中心
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costaccountId);
        // Rows are grouped per bill and entry and passed to ProfitCenterFilterFunction with the
        // beneficiary's profit center, and it may blank the listed columns; blanked rows then
        // count as missing standards below.
        if(isProfitCenter) {
            allocBills = dealProfitCenterFilter(allocBills,orgId,"benefcostcenter",new String[]{"unit","costdriver","benefcostcenter","value"});
        }

        //处理没有维护分配标准的错误单据, 按成本中心和费用项目分组
        DataSet withoutStandard = allocBills.copy().filter("benefcostcenter is null").
                groupBy(new String[]{"costcenter", "costcentername", "expenseitem", "expenseitemname"}).finish();
        // Messages are grouped per cost center and expense item, so several bills sharing both
        // produce one message, filled with the expense item name only.
        getErrorMsgObj(withoutStandard, errorMsgs, "3",
                ResManager.loadKDString("费用项目“%1$s”没有符合的分配标准/分配标准值。", "CostCenterAllocServiceImpl_8", "macc-pct-mservice")
        );

        // Totals are taken per id and entryid and joined back on both keys, giving each row its
        // split's sum of values.
        DataSet billTotalValue = allocBills.copy().groupBy(new String[]{"id","entryid"}).sum("value","totalvalue").finish();
        allocBills = allocBills.join(billTotalValue,JoinType.INNER)
            .on("id","id").on("entryid","entryid")
                .select(allocBills.getRowMeta().getFieldNames(),new String[]{"totalvalue"}).finish();
        // 分配标准值合计值等于0的费用项目
        DataSet totalValueEqualsZero = allocBills.copy().filter("totalvalue=0")
                .groupBy(new String[]{"costcenter", "costcentername", "expenseitem", "expenseitemname"}).finish();

        getErrorMsgObj(totalValueEqualsZero, errorMsgs, "4",
                ResManager.loadKDString("费用项目“%1$s”的分配标准值合计值等于0。", "CostCenterAllocServiceImpl_9", "macc-pct-mservice")
        );
        // Only rows with a nonzero total, a nonzero value and a real beneficiary go on to be
        // distributed.
        allocBills = allocBills.filter("totalvalue!=0 and value!=0 and benefcostcenter>0");
        if (allocBills.isEmpty()) {
            return result;
        }

        // 3.费用要按【成本中心，费用项目】分配，每层都要判断自循环
        // 4.对分配结果扁平化，path记录分配经过的成本中心

        allocBills = allocBills.select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,unit baseunit,benefcostcenter,value,totalvalue,allocamount*value/totalvalue as allocamt,concat('',cast(costcenter as String),'@',cast(benefcostcenter as String)) as path,profitcenter");

        // Before this list is filled, each share was computed as amount times value over total,
        // with path "sender@beneficiary", e.g. "101@205", which allocRecurrence extends and
        // searches for cycles.
        List<DataSet> resultList = new ArrayList<>();
        // Shares that come back to the sending center are final at once; only shares sent
        // elsewhere go into the next round.
        DataSet firstCollect = allocBills.copy().filter("costcenter=benefcostcenter");
        allocBills = allocBills.filter("costcenter!=benefcostcenter");

        firstCollect = firstCollect.select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,profitcenter");
        if(!firstCollect.isEmpty()){
            resultList.add(firstCollect);
        }
        // Zero-weight beneficiaries are dropped so they receive no rows in later rounds.
        stdAndValue = stdAndValue.filter("value!=0");
        // A false return means a cycle was found and reported with code 5; nothing is saved then.
        if(!allocRecurrence(allocBills,stdAndValue,resultList,1,errorMsgs,orgId,isProfitCenter)){
            return result;
        }
        if(CadEmptyUtils.isEmpty(resultList)){
            return result;
        }

        DataSet resultData;
        // Rounds add their final parts as separate DataSets, so they are unioned into one before
        // regrouping.
        if(resultList.size()==1){
            resultData = resultList.get(0);
        }else {
            resultData = resultList.get(0);
            resultList.remove(0);
            resultData = resultData.union(resultList.toArray(new DataSet[0]));
        }

        // Parts of the same bill that reach the same final beneficiary in different rounds or by
        // different routes are summed into one row, and the value total is recomputed from those
        // sums.
        resultData = resultData.filter("value!=0");
        resultData = resultData.groupBy(new String[]{"id","manuorg","costcenter","costcentername","type","entryid","expenseitem","expenseitemname","expenseitemnumber","costdriver","allocamount","baseunit","benefcostcenter"}).sum("value").sum("allocamt").finish();
        DataSet resultDataTotal = resultData.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
        resultData = resultData.join(resultDataTotal, JoinType.INNER).on("id","id").on("entryid","entryid")
                .select(resultData.getRowMeta().getFieldNames(),new String[]{"totalvalue"}).finish();
        // Sorting by id keeps each bill's rows together, as createBillList needs; within a bill
        // the largest value comes last and so takes the rounding remainder in dealBillRows.
        resultData = resultData.orderBy(new String[]{"id","entryid","value"});

        Map<Long,Long> costDriverMap = new HashMap<>(16);

        // costDriverMap is filled while the entries are built, and the driver it holds for each
        // bill is written back on save.
        List<Object[]> billList = createBillList(resultData,costDriverMap,amtprecision);
        if(CadEmptyUtils.isEmpty(billList)) return result;
        // Entries, statuses and drivers are written in their own new transaction, closed when the
        // block ends.
        try (TXHandle h = TX.requiresNew()) {
            btwAllocResultSave(billList,costDriverMap);
        }

        return result;
    }

    /**
     * Rows must arrive grouped by bill id, as the orderBy above ensures; each run of equal ids is
     * handed to dealBillRows as one bill.
     */
    private List<Object[]> createBillList(DataSet resultData, Map<Long, Long> costDriverMap,int amtprecision) {

        List<Object[]> resultList = new ArrayList<>(10);
        List<Row> curList = new ArrayList<>(10);
        // -1 marks "no bill seen yet", so bill ids are expected never to be -1. An empty input
        // reaches dealBillRows with an empty list and yields no entries.
        long flagId = -1;
        for (Row row:resultData) {
            if (flagId == -1L) {
                flagId = row.getLong("id");
                curList.add(row);
                continue;
            }
            Long id = row.getLong("id");
            if (id.equals(flagId)) {
                curList.add(row);
            } else {
                // The finished bill is flushed before the new id starts; curList can be reused
                // because dealBillRows copies the values it needs into new arrays.
                resultList.addAll(dealBillRows(curList,costDriverMap,amtprecision));
                curList.clear();
                curList.add(row);
                flagId = row.getLong("id");
            }
        }
        // Flushes the last bill, which the loop never flushes on its own.
        resultList.addAll(dealBillRows(curList,costDriverMap,amtprecision));
        return resultList;
    }

    /**
     * Builds one bill's insert tuples in the column order of INSERT_CCBTW_ENTRY_SQL: bill id, seq,
     * new entry id, beneficiary center, value, amount.
     */
    private List<Object[]> dealBillRows(List<Row> curList, Map<Long, Long> costDriverMap,int amtprecision) {

        List<Object[]> billentrys = new ArrayList<>(10);

        int seq = 0;

        BigDecimal allocSum = BigDecimal.ZERO;

        for (Row row : curList) {
            // The map keeps one driver per bill, the one on its last row.
            costDriverMap.put(row.getLong("id"),row.getLong("costdriver"));
            // The value is stored at scale 10, rounded half up, and is kept apart from the amount
            // precision.
            BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
            // The last row of a bill takes the remainder rather than a rounded share, so the saved
            // amounts add up exactly to allocamount. For example, 100.00 over three equal values
            // gives 33.33, 33.33 and 33.34.
            if (seq == curList.size() - 1) { // 为最后一行
                BigDecimal allocamt = row.getBigDecimal("allocamount").subtract(allocSum);
                billentrys.add(new Object[]{row.getLong("id"), seq++, ID.genLongId(), row.getLong("benefcostcenter"), value, allocamt});
            } else {// 非最后一行正常分配
                // Only rows before the last are rounded, and their running sum feeds the remainder.
                BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, RoundingMode.HALF_UP);
                allocSum = allocSum.add(allocamt);
                billentrys.add(new Object[]{row.getLong("id"), seq++, ID.genLongId(), row.getLong("benefcostcenter"), value, allocamt});
            }
        }

        return billentrys;
    }

    /**
     * Runs one round: each share is joined to the standard of its current beneficiary for the same
     * expense item and split again by that standard's values. Shares with no further standard, and
     * parts that fall back on the same beneficiary, are added to result as final, and the rest
     * recurse with an extended path. Returns false after reporting a cycle and true once no share
     * is left to pass on.
     */
    private Boolean allocRecurrence(DataSet lastResult, DataSet stdAndValue, List<DataSet> result,int size,List<Object[]> errorMsgs,long orgId,boolean isProfitCenter){

        // The first call has size 1, so the 21st nested round throws, and the entry method turns
        // that into status "0" with its generic failure message.
        if(size>20) throw new KDBizException(ResManager.loadKDString("分配次数>20，请检查是否循环分配。","CostCenterAllocServiceImpl_11","macc-pct-mservice"));
        // Rows left with a null unit after this join, normally those whose beneficiary has no
        // matching standard, are treated as final below.
        lastResult = lastResult.join(stdAndValue.copy(), JoinType.LEFT).on("benefcostcenter","costcenter").on("expenseitem","expenseitem")
                .select(lastResult.getRowMeta().getFieldNames(),new String[]{"unit","benefcostcenter curbenefcostcenter","value curvalue"}).finish();

        // 根据利润中心过滤
        if(isProfitCenter) {
            lastResult = dealProfitCenterFilter(lastResult,orgId,"curbenefcostcenter",new String[]{"unit","curbenefcostcenter","curvalue"});
        }
        //受益成本中心取不到分配标准的，直接按此成本中心归集
        DataSet toCollect = lastResult.filter("unit is null").select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,profitcenter");
        DataSet toAlloc = lastResult.filter("unit is not null");
        // Sums the next-level values for each current share so it can be split proportionally;
        // e.g. a share of 300 whose beneficiary has values 1 and 2 becomes 100 and 200.
        DataSet toAllocValueTotal = toAlloc.copy().executeSql("select id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,path,sum(curvalue) curtotalvalue group by id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,path,profitcenter");
        // The totals are joined back on the share's identifying columns, path included, so two
        // shares of one bill reaching the same center by different routes are split separately.
        toAlloc = toAlloc.join(toAllocValueTotal,JoinType.INNER).on("id","id").on("entryid","entryid").on("expenseitem","expenseitem").on("costdriver","costdriver").on("benefcostcenter","benefcostcenter")
                .on("value","value").on("totalvalue","totalvalue").on("allocamt","allocamt").on("path","path")
                .select(toAlloc.getRowMeta().getFieldNames(),new String[]{"curtotalvalue"}).finish();
        // value is rescaled as well, so it carries the first-round weight down the chain, while
        // curtotalvalue becomes the current split's total.
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,unit" +
                ",curbenefcostcenter,value*curvalue/curtotalvalue as curvalue,curtotalvalue,allocamt*curvalue/curtotalvalue curallocamt,path,profitcenter");

        // A beneficiary whose own standard includes itself keeps that part as final.
        DataSet allocSelf = toAlloc.filter("benefcostcenter=curbenefcostcenter")
                .select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,curtotalvalue totalvalue,curallocamt allocamt,profitcenter");

        toAlloc = toAlloc.filter("benefcostcenter!=curbenefcostcenter");

        // A share whose next beneficiary already appears as text in its path is a cycle.
        DataSet judge = toAlloc.copy().filter("path like concat('%',cast(curbenefcostcenter as String),'%')");
        //受益成本中心已在分配路径中，存在循环分配
        if(!judge.isEmpty()){
            // Center names of the org are loaded only when a cycle is found, to build readable
            // chains such as A->B->A from the path ids.
            Map<Long,String> costCenterMap = new HashMap<>(128);
            QFilter costCenterQFilter = CostCenterHelper.getCostCenterFilter(orgId, null, null, null);
            DynamicObjectCollection costCenterDO = QueryServiceHelper.query("bos_costcenter", "id,name", costCenterQFilter.toArray());
            for (DynamicObject costcenter : costCenterDO) {
                costCenterMap.put(costcenter.getLong("id"),costcenter.getString("name"));
            }
            DataSet group = judge.groupBy(new String[]{"costcenter","costcentername","expenseitemname","expenseitemnumber","path","curbenefcostcenter"}).finish();
            for (Row row :group ){
                String[] paths = row.getString("path").split("@");
                StringBuilder sb = new StringBuilder();
                sb.append('【').append(row.getString("costcentername")).append('】');
                sb.append('【').append(row.getString("expenseitemnumber")).append('/').append(row.getString("expenseitemname")).append('】');
                sb.append(ResManager.loadKDString("费用存在循环：","CostCenterAllocServiceImpl_10", "macc-pct-mservice"));
                for (String path : paths) {
                    sb.append(costCenterMap.get(Long.parseLong(path))).append("->");
                }
                sb.append(costCenterMap.get(row.getLong("curbenefcostcenter")));
                // One code 5 message is added per distinct sending center, expense item, path and
                // repeated center.
                getErrorMsgObj(row.getLong("costcenter"),row.getString("expenseitemname"), errorMsgs, "5",sb.toString());
            }
            return false;
        }
        lastResult.close();
        // With no share left to pass on, this round's final parts are added and the recursion
        // stops.
        if(toAlloc.isEmpty()) {
            result.add(toCollect);
            result.add(allocSelf);
            //不需要再循环
            return true;
        }

        // The path gains the new beneficiary and the current columns take the names the next round
        // expects, so each round sees the same layout as the first.
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,unit" +
                ",curbenefcostcenter,curvalue,curtotalvalue,curallocamt,concat(path,'@',cast(curbenefcostcenter as String)) path,profitcenter");
        toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,curtotalvalue totalvalue,curallocamt allocamt,path,profitcenter");

        result.add(toCollect);
        result.add(allocSelf);
        size++;
        return allocRecurrence(toAlloc,stdAndValue,result,size,errorMsgs,orgId,isProfitCenter);
    }

    /**
     * Attaches each row's beneficiary profit center as pfid, taken from the bill org's cost
     * centers that have one, and lets ProfitCenterFilterFunction decide per bill and entry which
     * clearField columns to blank; pfid is removed again so callers keep their layout.
     */
    private DataSet dealProfitCenterFilter(DataSet billDs,long billOrgId,String field,String[] clearField){
        QFilter orgQf = new QFilter("accountorg","=",billOrgId);
        orgQf.and("profitcenter",">",0L);
        DataSet costcenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id csid,profitcenter pfid", orgQf.toArray(), null);
        billDs = billDs.leftJoin(costcenterDs).on(field, "csid").select(billDs.getRowMeta().getFieldNames(), new String[]{"pfid"}).finish();
        billDs = billDs.groupBy(new String[]{"id","entryid"}).reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(),clearField));
        return billDs.removeFields(new String[]{"pfid"});
    }

    /**
     * Finds cost centers that audited standards of this app cover both directly (issender true)
     * and through a cost-center group (issender false) under the same cost account and
     * manufacturing org; the query also accepts standards with cost account 0 or null.
     */
    public DataSet getMulStandOnCostCenter(Long orgId, Long costAccountId, Long periodId, String appNum) {
        String algoKey = "getMulStandOnCostCenter";

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter filter = new QFilter("billstatus", "=", BILL_STATUS_AUDITED);
        filter.and("appnum", "=", appNum);

        QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);

        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costaccount,costcenter,costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
                new QFilter[]{orgFilter, filter}, null);

        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,costaccount,manuorg,costcenter,number,name,billno as costCenterBill");
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,costaccount,manuorg,costcentergroup,billno as costCenterGroupBill");

        // Group membership for the period expands each group standard to its member centers, which
        // the join below compares with the direct ones.
        DataSet costCenterGroup = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupDs.getRowMeta()
                .getFieldNames(), new String[]{"costcenter"}).finish();

        return costCenterDs.join(costCenterGroupDs, JoinType.INNER).on("costaccount", "costaccount").on("manuorg", "manuorg").on("costcenter", "costcenter")
                .select(costCenterDs.getRowMeta().getFieldNames(),
                        new String[]{"costcentergroup", "costCenterGroupBill"}).finish()
                .filter("costcenter is not null and costcenter != 0");
    }

    /**
     * 查询成本对象的项目等附加信息
     */
    private Map<Long, long[]> queryCostObjectExtInfo(Set<Long> costObjectIds) {
        // Empty input returns an immutable empty map and skips the query.
        if (costObjectIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("id", "in", costObjectIds);
        String fields = "id,"
                + "projectnumber,"
                + "projectnumber.currency projectcny,"
                + "projectnumber.exratetable exratetable,"
                + "wbs";
        // Capacity is sized for the default load factor so the map does not resize while filling.
        Map<Long, long[]> result = new HashMap<>((int) (costObjectIds.size() / 0.75) + 1);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "CostCenterAllocServiceImpl#costObjectExtInfo",
                "pct_costobject",
                fields,
                filter.toArray(),
                null)) {
            for (Row row : ds) {
                long id = row.getLong("id");
                long projectnumber = row.getLong("projectnumber");
                long wbs = row.getLong("wbs");
                long projectcny = row.getLong("projectcny");
                long exratetable = row.getLong("exratetable");
                // Array order matters: project, wbs, project currency, rate table, matching the
                // last four columns of INSERT_BILL_ALLOC_DETAIL.
                result.put(id, new long[]{projectnumber, wbs, projectcny, exratetable});
            }
        }
        return result;
    }



    /**
     * Applies the profit-center rule to the within-center result, keyed on cost object: pfid comes
     * from the cost object, ProfitCenterFilterFunction may clear costobject per bill, and cleared
     * rows are removed.
     */
    private DataSet dealCostobjectFilter(DataSet billDs,long billOrgId ){

        Set<Long> costObjectIds = new HashSet<>(256);
        DataSet billDsCopy = billDs.copy();
        for (Row row : billDsCopy) {
            costObjectIds.add(row.getLong("costobject"));
        }
        // No cost objects means nothing to compare, so the input is returned untouched.
        if (costObjectIds.isEmpty()) {
            return billDs;
        }
        QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
        DataSet costObjectData = QueryServiceHelper.queryDataSet(
                "macc-innerAlloc", "cad_costobject",
                "id,billno as costobjectnumber,profitcenter pfid",
                qfCostObjectId.toArray(),
                null);

        billDs = billDs.leftJoin(costObjectData).on("costobject", "id")
                .select(billDs.getRowMeta().getFieldNames(), new String[]{"pfid"}).finish();

        // 移除不是同一个利润中心的成本对象
        billDs = billDs.groupBy(new String[]{"id"}).reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(),new String[]{"costobject"}))
                .filter("costobject is not null");
        return billDs.removeFields(new String[]{"pfid"});
    }


    //保存成本中心内分配结果并更新单据状态
    private void allocResultSave(DataSet allocResult, Map<String, Object> params) {
        // Saves in a fixed order: old entries are deleted and bill status updated per chunk of
        // 1000 ids, then the new entries are inserted, then each bill's driver quantity is set to
        // its total value.
        Set<Long> sucIds = new HashSet<>(10);
        List<Object[]> entrys = new ArrayList<>();

        // 单据id和合计数量
        Map<Long, BigDecimal> totalValueMap = new HashMap<>(16);

        // 查询成本对象的项目等附加信息
        Set<Long> costObjectIds = new HashSet<>();
        // The first pass over a copy gathers cost object ids and per-bill totals; the second pass
        // consumes allocResult itself.
        for (Row row : allocResult.copy()) {
            long costObjectId = row.getLong("costobject");
            if (costObjectId != 0) {
                costObjectIds.add(costObjectId);
            }
            totalValueMap.put(row.getLong("id"), row.getBigDecimal("totalvalue"));
        }
        Map<Long, long[]> costObjectExtMap = queryCostObjectExtInfo(costObjectIds);
        for (Row row : allocResult) {
            long costObjectId = row.getLong("costobject");
            // Cost objects without extension rows save 0 for project, wbs, currency and rate
            // table.
            long[] extInfo = costObjectExtMap.getOrDefault(costObjectId, new long[]{0, 0, 0, 0});
            entrys.add(new Object[]{row.getLong("id"), ID.genLongId(), costObjectId, row.getBigDecimal("allocamount"),
                    row.getDouble("value"), row.getDouble("seq"), "DIRECT",
                    extInfo[0], extInfo[1], extInfo[2], extInfo[3]});

            sucIds.add(row.getLong("id"));
        }
        // No rows means no bill is touched.
        if(sucIds.isEmpty()) return;
        String allocStatus = ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue();
        String billStatus = BILL_STATUS_SAVED;
        // A status in params overrides the default allocated status; when it equals the confirm
        // value the bill is set audited, otherwise saved.
        if (params != null && params.get("status") != null) {
            allocStatus = params.get("status").toString();
        }
        if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)) {
            billStatus = BILL_STATUS_AUDITED;
        }
        // One user id and timestamp are shared by every bill updated in this save.
        Object[] updateParams = new Object[]{allocStatus, billStatus, RequestContext.get().getCurrUserId(), new Date()};
        List<List<Long>> splitIds = Lists.partition(new ArrayList<>(sucIds), 1000);
        for (List<Long> splitId : splitIds) {
            String ids = setToSql(splitId);
            // Deleting before inserting makes a rerun replace a bill's entries rather than add to
            // them.
            DB.execute(DBRoute.of("cal"), DELETE_BILL_ALLOC_DETAIL + ids);
            DB.execute(DBRoute.of("cal"), BILL_UPDATE_ALLOC_SQL + ids, updateParams);
        }

        if (!entrys.isEmpty()) {
            List<List<Object[]>> splitLists = Lists.partition(entrys, 1000);
            for (List<Object[]> splitList : splitLists) {
                DB.executeBatch(DBRoute.of("cal"), INSERT_BILL_ALLOC_DETAIL, splitList);
            }
        }

        // Only bills with a recorded total get their driver quantity updated, and the value
        // written is the sum of standard values.
        List<Object[]> costdriverParams = new ArrayList<>();
        for (Long id : sucIds) {
            BigDecimal totalValue = totalValueMap.get(id);
            if (totalValue != null) {
                costdriverParams.add(new Object[]{totalValue, id});
            }
        }
        if (!costdriverParams.isEmpty()) {
            List<List<Object[]>> splitLists = Lists.partition(costdriverParams, 1000);
            for (List<Object[]> splitList : splitLists) {
                DB.executeBatch(DBRoute.of("cal"), UPDATE_BILL_COSTDRIVER, splitList);
            }
        }

    }

    /**
     * Replaces the between-center entries of every bill in billList, marks those bills allocated
     * with the current user and time, then writes back the driver used for each bill.
     */
    private void btwAllocResultSave(List<Object[]> billList,Map<Long, Long> costDriverMap) {

        logger.info("成本中心间费用分配:开始执行日志插入");
        if(CadEmptyUtils.isEmpty(billList)) return;
        Set<Long> idSet = new HashSet<>(200);
        for (Object [] objects:
                billList) {
            idSet.add((Long) objects[0]);
        }

        // The user id is read as a string and parsed, so a non-numeric id throws before anything
        // is written.
        Object[] updateParams = new Object[]{Long.parseLong(RequestContext.get().getUserId()),new Date()};

        List<List<Long>> splitIds = Lists.partition(new ArrayList<>(idSet), 1000);
        for (List<Long> splitId : splitIds) {
            DB.execute(DBRoute.of("cal"), String.format(DELETE_CCBTW_ENTRY_SQL,setToSql(splitId)));
        }
        // All entries go in one batch, while the delete and update statements around it are
        // chunked by 1000 ids.
        DB.executeBatch(DBRoute.of("cal"), INSERT_CCBTW_ENTRY_SQL, billList);
        for (List<Long> splitId : splitIds) {
            DB.execute(DBRoute.of("cal"), String.format(UPDATE_CCBTW_ENTRY_SQL,setToSql(splitId)), updateParams);
        }
        if(costDriverMap != null && !costDriverMap.isEmpty()) {
            List<Object[]> cdParams = new ArrayList<>(costDriverMap.size());
            for(Map.Entry<Long, Long> entry : costDriverMap.entrySet()) {
                cdParams.add(new Object[] { entry.getValue(), entry.getKey() });
            }
            // Stores the driver the allocation actually used, which may differ from the bill's own
            // when params replaced it.
            String updateCdSql = "update t_pct_costcenteralloc set fcostdriverid=? where fid=?";
            List<List<Object[]>> cdBatches = Lists.partition(cdParams, 1000);
            for (List<Object[]> batch : cdBatches) {
                DB.executeBatch(DBRoute.of("cal"), updateCdSql, batch);
            }
        }
        logger.info("成本中心间费用分配:结束日志插入");
    }

    /**
     * params "costdriver" maps bill id to replacement driver id; matching bills get that driver
     * and its name, and the others keep their own.
     */
    private DataSet dealCostdriver(DataSet allocBills,Map<String, Object> params){
        if(params == null) return allocBills;
        if(params.containsKey("costdriver")){
            Map<Long, Long> costdriverMap = (Map<Long, Long>) params.get("costdriver");

            // The map is turned into a two-column DataSet so it can be left-joined to the bills by
            // id.
            RowMeta rowMeta = new RowMeta(new Field[] {new Field("bid", DataType.LongType) , new Field("bcostdriver", DataType.LongType)});
            DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
            for (Map.Entry<Long, Long> entry : costdriverMap.entrySet()) {
                builder.append(new Object[] {entry.getKey(), entry.getValue()});
            }
            DataSet cbResult =builder.build();

            // Names of the replacement drivers are read so the error messages show the driver
            // actually used.
            QFilter filter = new QFilter("id","in",costdriverMap.values());
            DataSet costdriverDs = QueryServiceHelper.queryDataSet("costdriver", "cad_costdriver", "id,name as bcostdrivername", filter.toArray(), null);
            cbResult = cbResult.leftJoin(costdriverDs).on("bcostdriver","id").select(cbResult.getRowMeta().getFieldNames(),new String[]{"bcostdrivername"}).finish();
            allocBills = allocBills.leftJoin(cbResult).on("id","bid").select(allocBills.getRowMeta().getFieldNames(),new String[]{"bcostdriver","bcostdrivername"}).finish();
            List<String> fields = new ArrayList<>(Arrays.asList(allocBills.getRowMeta().getFieldNames()));
            fields.remove("bcostdriver");
            fields.remove("bcostdrivername");
            fields.remove("costdriver");
            fields.remove("costdrivername");
            // The case expressions fall back to the bill's own driver and name when the map has no
            // entry, and the two columns move to the end of the layout.
            fields.add("case when bcostdriver is not null then bcostdriver else costdriver end costdriver");
            fields.add("case when bcostdrivername is not null then bcostdrivername else costdrivername end costdrivername");
            return allocBills.select(fields.toArray(new String[0]));
        }
        return allocBills;
    }

    /**
     * Adds one message per row with the row's cost center; containDriver selects whether the
     * format receives the bill number and driver name or the bill number alone.
     */
    private void getErrorMsgObj(DataSet result, List<Object[]> errorMsgs, String type, String errorMsg, boolean containDriver){
        for(Row row:result){
            if (containDriver)
                errorMsgs.add(new Object[]{type, row.getLong("costcenter"), String.format(errorMsg, row.getString("billno"),row.get("costdrivername"))});
            else
                errorMsgs.add(new Object[]{type, row.getLong("costcenter"), String.format(errorMsg, row.getString("billno"))});
        }
    }

    /**
     * Between-center variant: formats each row's message with its expense item name.
     */
    private void getErrorMsgObj(DataSet result, List<Object[]> errorMsgs, String type, String errorMsg){
        for(Row row:result){
            getErrorMsgObj(row.getLong("costcenter"),row.getString("expenseitemname"), errorMsgs, type, errorMsg);
        }
    }

    /**
     * Builds the (code, cost center, message) tuple that the entry methods pass to the report.
     */
    private void getErrorMsgObj(Long costcenter,String expenseitemname, List<Object[]> errorMsgs, String type, String errorMsg){
        errorMsgs.add(new Object[]{type, costcenter, String.format(errorMsg, expenseitemname)});
    }

    /**
     * Renders ids as a SQL IN list, e.g. [3,7] gives "(3,7)"; an empty list gives "(-1)" so the
     * statement stays valid.
     */
    public static String setToSql(List<Long> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder("(");
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

}
