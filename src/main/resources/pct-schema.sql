-- 项目成本分配用到的表：实体为同名的表或视图，列名为属性路径；引用没有值时为0

-- 基础资料
create table bos_costcenter(id bigint primary key, number varchar(50), name varchar(100),
    accountorg bigint default 0 not null, profitcenter bigint default 0 not null);
create table cad_costaccount(id bigint primary key, currency bigint default 0 not null,
    isprofitcenter boolean default false not null, groupcost boolean default false not null, grouptype varchar(20));
create table bd_currency(id bigint primary key, amtprecision int);
create table bd_material(id bigint primary key, baseunitprecision int default 0 not null);
create table bd_expenseitem(id bigint primary key, number varchar(50), name varchar(100));
create table bd_project(id bigint primary key, currency bigint default 0 not null, exratetable bigint default 0 not null);
create table cad_costdriver(id bigint primary key, name varchar(100), unit bigint default 0 not null);
-- 复合成本动因的子成本动因及比例
create table cad_costdrivercomponent(costdriver bigint not null, component bigint not null, ratio numeric(23,10) not null);
-- 物料的费用要素和子要素
create table cad_matelement(org bigint not null, material bigint not null, element bigint default 0 not null,
    subelement bigint default 0 not null);
create table cad_costobject(id bigint primary key, billno varchar(50), profitcenter bigint default 0 not null,
    projectnumber bigint default 0 not null, lot varchar(50), wbs bigint default 0 not null);
create view pct_costobject as select o.id, o.projectnumber, coalesce(p.currency, 0) "projectnumber.currency",
    coalesce(p.exratetable, 0) "projectnumber.exratetable", o.wbs
    from cad_costobject o left join bd_project p on p.id = o.projectnumber;
-- 成本中心组，每个成员一行
create table cad_costcentergroup(id bigint not null, org bigint not null, costcenter bigint not null);

-- 分配标准值：录入的（成本对象或受益成本中心上）和非录入的（成本中心的成本动因数量）
create table t_cad_stdvaluediy(id bigint not null, billno varchar(50), billtypenum varchar(50), org bigint not null,
    manuorg bigint default 0 not null, costaccount bigint not null, period bigint not null, appnum varchar(20) not null,
    costdriver bigint not null, costcenter bigint default 0 not null, costobject bigint default 0 not null,
    project bigint default 0 not null, benefcostcenter bigint default 0 not null, value numeric(23,10) not null);
create view cad_stdvaluediy as select v.*, coalesce(d.unit, 0) "costdriver.unit"
    from t_cad_stdvaluediy v left join cad_costdriver d on d.id = v.costdriver;
create table t_cad_stdvaluenotdiy(org bigint not null, manuorg bigint default 0 not null, costaccount bigint not null,
    period bigint not null, appnum varchar(20) not null, costdriver bigint not null, costcenter bigint not null,
    value numeric(23,10) not null);
create view cad_stdvaluenotdiy as select v.*, coalesce(d.unit, 0) "costdriver.unit"
    from t_cad_stdvaluenotdiy v left join cad_costdriver d on d.id = v.costdriver;

-- 成本中心间分配标准：按成本中心（issender = true）或成本中心组
create table t_sca_mfgfeeallocstd(id bigint primary key, billno varchar(50), billstatus varchar(1) not null,
    appnum varchar(20) not null, org bigint not null, manuorg bigint default 0 not null, costaccount bigint,
    costcenter bigint default 0 not null, costcentergroup bigint default 0 not null, issender boolean not null);
create view sca_mfgfeeallocstdnew as select s.*, c.number "costcenter.number", c.name "costcenter.name"
    from t_sca_mfgfeeallocstd s left join bos_costcenter c on c.id = s.costcenter;
create table t_sca_mfgfeeallocstdentry(id bigint not null, execondition varchar(200),
    expenseitem bigint default 0 not null, costdriver bigint default 0 not null,
    benefcostcenter bigint default 0 not null);
create view sca_mfgfeeallocstdentry as select s.*, e.execondition, e.expenseitem, e.costdriver,
    coalesce(d.unit, 0) "costdriver.unit", e.benefcostcenter
    from t_sca_mfgfeeallocstdentry e join t_sca_mfgfeeallocstd s on s.id = e.id
    left join cad_costdriver d on d.id = e.costdriver;

-- 材料耗用分配
create table t_pct_matalloc(fid bigint primary key, fbillno varchar(50), fcostcenterid bigint default 0 not null,
    fcostdriverid bigint default 0 not null, fprofitcenterid bigint default 0 not null,
    fmaterialid bigint default 0 not null, fprojectid bigint default 0 not null, flotcoderule varchar(50),
    fuseqty numeric(23,10) default 0 not null, fuseamount numeric(23,10) default 0 not null, fallocdim varchar(100),
    fallocstatus varchar(1) default '0' not null, fbillstatus varchar(1) default 'A' not null, falloctype varchar(1),
    falloctor bigint, fallocatedate timestamp);
create view pct_matalloc as select b.fid id, b.fbillno billno, b.fcostcenterid costcenter, c.name "costcenter.name",
    b.fcostdriverid costdriver, d.name "costdriver.name", b.fprofitcenterid profitcenter, b.fmaterialid material,
    coalesce(m.baseunitprecision, 0) "material.baseunit.precision", b.fprojectid project,
    b.flotcoderule lotcoderule, b.fuseqty useqty, b.fuseamount useamount, b.fallocdim allocdim
    from t_pct_matalloc b left join bos_costcenter c on c.id = b.fcostcenterid
    left join cad_costdriver d on d.id = b.fcostdriverid left join bd_material m on m.id = b.fmaterialid;
create table t_pct_matallocentry(fid bigint not null, fentryid bigint primary key, fcostobejctentryid bigint,
    famount numeric(23,10), fqty numeric(23,10), fallocvalue numeric(23,10), felemententryid bigint,
    fsubelemententryid bigint, fseq int);

-- 成本中心内费用分配
create table t_pct_costcenterinalloc(fid bigint primary key, fbillno varchar(50),
    fbenefcostcenterid bigint default 0 not null, fcostdriverid bigint default 0 not null,
    fprofitcenterid bigint default 0 not null, fprojectnumberid bigint default 0 not null,
    fcostdriverqty numeric(23,10), famount numeric(23,10) default 0 not null,
    fallocstatus varchar(1) default '0' not null, fbillstatus varchar(1) default 'A' not null, falloctype varchar(1),
    fallocorid bigint, falloctime timestamp);
create view pct_costcenterinalloc as select b.fid id, b.fbillno billno, b.fbenefcostcenterid benefcostcenter,
    c.name "benefcostcenter.name", b.fcostdriverid costdriver, d.name "costdriver.name",
    b.fprofitcenterid profitcenter, b.fprojectnumberid "entryentity.projectnumber", b.fcostdriverqty costdriverqty,
    b.famount amount
    from t_pct_costcenterinalloc b left join bos_costcenter c on c.id = b.fbenefcostcenterid
    left join cad_costdriver d on d.id = b.fcostdriverid;
create table t_pct_ccinallocentry(fid bigint not null, fentryid bigint primary key, fcostobjectid bigint,
    fallocamt numeric(23,10), fallocvalue numeric(23,10), fseq int, fconvermethod varchar(20),
    fprojectnumberid bigint, fwbsid bigint, fprojectcnyid bigint, fexratetableid bigint);

-- 成本中心间费用分配
create table t_pct_costcenteralloc(fid bigint primary key, fbillno varchar(50), fmanuorgid bigint default 0 not null,
    fcostcenterid bigint default 0 not null, famount numeric(23,10) default 0 not null,
    fexpenseitemid bigint default 0 not null, fprojectnumberid bigint default 0 not null,
    fcostdriverid bigint default 0 not null, fprofitcenterid bigint default 0 not null,
    fallocstatus varchar(1) default '0' not null, falloctype varchar(1), fallocorid bigint, falloctime timestamp);
create view pct_costcenteralloc as select b.fid id, b.fbillno billno, b.fmanuorgid manuorg,
    b.fcostcenterid costcenter, c.name "costcenter.name", b.famount amount, b.fexpenseitemid expenseitem,
    e.name "expenseitem.name", e.number "expenseitem.number", b.fprojectnumberid projectnumber,
    b.fcostdriverid costdriver, d.name "costdriver.name", b.fprofitcenterid profitcenter
    from t_pct_costcenteralloc b left join bos_costcenter c on c.id = b.fcostcenterid
    left join bd_expenseitem e on e.id = b.fexpenseitemid left join cad_costdriver d on d.id = b.fcostdriverid;
create table t_pct_ccallocentry(fid bigint not null, fseq int, fentryid bigint primary key,
    fbenefcostcenterid bigint, fallocvalue numeric(23,10), fallocamt numeric(23,10));

-- 分配报告
create table cad_allocreport(id bigint primary key, org bigint, costaccount bigint, period bigint, currency bigint,
    type varchar(10), appnum varchar(20), status varchar(10));
create table cad_allocreportitem(reportid bigint not null, seq int, type varchar(10), text varchar(1000));
create table cad_allocreportdetail(reportid bigint not null, seq int, type varchar(10), costcenter bigint,
    text varchar(2000));
