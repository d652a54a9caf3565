/*
 * Validation rules for project-role records, covering number and name uniqueness, forbidden name
 * symbols, disabled superior roles or teams, loops in the superior-role chain, date order and the
 * rules for the main responsible role. It also covers collaboration relations: disabled partners,
 * repeated types in one time window, and loops within one collaboration type. Most checks return
 * short keys such as "NameExist" or "designBeforeEst", or "a;b" pairs joined by the ';' separator.
 * checkMainInfo and the checkCollaboration* message methods turn those keys into localized text,
 * and checkProRoleInfo runs the single-record checks in a fixed order. Queries go through
 * HRBaseServiceHelper and mostly keep only current-version rows (iscurrentversion "1"). Dates are
 * cut to whole days with formatDate before they are compared.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.ProjectRoleQueryRepository;
import kd.hrmp.hbpm.business.service.workroles.ReportRelationApiServiceHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * Q_FILTER_ENABLE and FILTER_IS_CURRENT_VERSION are used below without being declared in this
 * class, so they come from the implemented ProjectRoleConstants interface. Every method is static,
 * and the only state shared between calls is the static PR_SERVICE_HELPER.
 */
public class ProjectRoleValidateHelper implements ProjectRoleConstants {

    /**
     * Property keys for the start (bsed) and end (bsled) date of a versioned row. The overlap
     * checks, the uniqueness check and the cycle log all read these two keys.
     */
    public static final String BSED = "bsed";
    public static final String BSLED = "bsled";
    /**
     * Used by isCycle to find the next link up a collaboration chain: the parent work role of the
     * current relation.
     */
    public static final String PARENT_ID = "parent.id";
    /**
     * Effective date on a page entry row. It becomes the bsed of the synthetic relations built in
     * getEffctiveDatas and the lower date bound of the stored-relation query.
     */
    public static final String EFFECTDATE = "effectdate";

    /**
     * Key used to group relations by the role that owns them, so isCycle can fetch every relation
     * that starts at a given parent.
     */
    public static final String ROLE_ID = "role.id";
    /**
     * The same key is used to raise the confirmation in alterConfigWindow and to read the user's
     * answer back. If the two uses differed, the second submission would ask again instead of
     * seeing the answer.
     */
    private static final String OP_KEY = "kd.hrmp.hbpm.opplugin.web.validate.ProjectRoleCheckValidator";
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "hrmp-hbpm-business";
    /**
     * Helper over the hbpm_projectroles entity. Most project-role queries in this class share it.
     */
    public static HRBaseServiceHelper PR_SERVICE_HELPER = new HRBaseServiceHelper("hbpm_projectroles");
    private static final Log LOG = LogFactory.getLog(ProjectRoleValidateHelper.class);
    /**
     * Separator for the "a;b" result strings. checkCollaborationDisable splits on it and reads the
     * first two parts as type name and role name.
     */
    private static final String symbol = ";";

    /**
     * 禁用时，找出主负责角色
     * @param dy 项目角色数据数组
     * @return 主负责角色的“编码;项目团队名称”列表
     */
    public static List<String> disableCheckOneLeader(DynamicObject[] dy) {
        // An empty input array gives an empty list.
        List<String> result = new ArrayList<>(dy.length);
        for (DynamicObject dynamicObject : dy) {
            // Only records flagged isdutypers are reported. Each entry is "number;team name", for
            // example "R01;Team A".
            if ( dynamicObject.getBoolean("isdutypers")) {
                result.add(dynamicObject.getString("number") +symbol+dynamicObject.getString("projteam.name"));
            }
        }

        return result;
    }

    /**
     * 禁用时，找出仍有可用下级角色的项目角色
     * @param dy 项目角色数据数组
     * @return 验证信息列表
     */
    public static List<String> disableCheckSlave(DynamicObject[] dy) {
        // A role is reported as "number;name" when at least one enabled, current-version role
        // names it as its superior role.
        List<String> result = new ArrayList<>(dy.length);
        for (DynamicObject dynamicObject : dy) {
            // One query per input record, so the cost grows with the array length.
            DynamicObject[] query = getQuery(dynamicObject);
            if (query.length > 0) {
                result.add(dynamicObject.getString("number") +symbol+dynamicObject.getString("name"));
            }
        }
        return result;
    }

    private static DynamicObject[] getQuery(DynamicObject dynamicObject) {
        // Only ids are read, because callers need just the row count.
        return PR_SERVICE_HELPER.query("id", new QFilter[] { new QFilter("superroles", "=", dynamicObject.getLong("id")), new QFilter("enable", "=", "1"),
                new QFilter("iscurrentversion", "=", '1') });
    }

    /**
     * 获取当前岗位关联的协作关系信息
     * @return 协作关系map，key-hbpm_reportingrelation表id，value-hbpm_reportingrelation表对应的行数据对象
     * @param workRoleId 岗位id
     */
    public static Map<Long,DynamicObject> getRoleCoopRelMap(Long workRoleId) {

        // Reads the enabled, current-version relations whose role is workRoleId. Rows whose
        // reportingtype is 1010 are excluded.
        HRBaseServiceHelper mainHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterDelete = new QFilter("role", "in", workRoleId);
        QFilter qFilterCoopAdd = new QFilter("reportingtype", "!=", 1010L);
        QFilter qFilterCoopCur = new QFilter("iscurrentversion", "in", "1");

        DynamicObject[] wrRelationArr = mainHelper.queryOriginalArray("id,bsed,role.id,firstbsed", new QFilter[] {qFilterEnable, qFilterDelete, qFilterCoopCur, qFilterCoopAdd});

        // Rows with role.id 0 are dropped. The map is keyed by relation id and holds the row
        // itself as value.
        return Arrays.stream(wrRelationArr).filter((dyn)->dyn.getLong("role.id") != 0).
                collect(Collectors.toMap((dyn)->dyn.getLong("id"), (dyn) -> dyn));
    }

    /**
     * Finds the current-version work-role row whose position is the given project role, reading
     * only its id and position id.
     */
    public static DynamicObject getWorkRoleDyn(Long proRoleId) {
        // A null id returns null without running a query.
        if (proRoleId == null) {
            return null;
        }
        HRBaseServiceHelper workRolesHrServiceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("position", "=", proRoleId),
                new QFilter("iscurrentversion", "=", "1"),
        };
        return workRolesHrServiceHelper.queryOne("id,position.id", qFilters);
    }

    /**
     * 检查编号是否存在
     *
     * @param dy 项目角色数据对象
     * @return 结果
     */
    public static List<String> checkNumber(DynamicObject dy) {

        // Returns ["NumberExist"] when another current-version record carries the same number,
        // otherwise an empty list.
        List<String> result = new ArrayList<>();

        DynamicObject[] query = PR_SERVICE_HELPER.query("id,name,number", new QFilter[] {
                new QFilter("number", "=", dy.getString("number")),
                new QFilter("iscurrentversion", "=", "1") });
        for (DynamicObject dynamicObject : query) {
            Long dataId = dynamicObject.getLong("id");
            // The record's own id is skipped, so saving again does not clash with itself. A new
            // record with id 0 clashes with any stored record that has the number. The loop stops
            // at the first clash, so the key appears at most once.
            if (!dataId.equals(dy.getLong("id"))) {
                result.add("NumberExist");
                break;
            }
        }
        return result;
    }

    /**
     * A null set returns false. The boid filter excludes every version of the record being edited.
     * No version filter is applied, so any stored version of another record that holds one of the
     * numbers makes the result true.
     */
    public static boolean isExistProRoleNumber(Set<String> numberSet, Long boId){
        if(numberSet == null)
            return false;
        QFilter numberFilter = new QFilter("number", "in", numberSet).and(new QFilter("boid", "!=", boId));
        return PR_SERVICE_HELPER.isExists(numberFilter);
    }


    /**
     * Groups the enabled, current-version roles of the given teams by team id. A null set returns
     * null, and a team with no roles has no key in the map.
     */
    public static Map<Long, List<DynamicObject>> getProRoleByProTeam(Set<Long> projectTeamIdSet) {
        if(projectTeamIdSet==null)
            return null;
        Map<Long, List<DynamicObject>> retDataMap = new HashMap<>(projectTeamIdSet.size());
        LOG.info("ProjectRoleValidateHelper.getProRoleByName, projectTeamIdSet.size={}", projectTeamIdSet.size());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter latestFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter proTeamFilter = new QFilter("projteam.id", "in", projectTeamIdSet);
        DynamicObject[] proRoleDataArr = PR_SERVICE_HELPER.query("id,boid,name,number,projteam", new QFilter[]{proTeamFilter, enableFilter, latestFilter});
        // When the query gives no array, the map stays empty.
        if (proRoleDataArr != null) {
            retDataMap = Arrays.stream(proRoleDataArr).collect(Collectors.groupingBy(dyn -> dyn.getLong(
                    "projteam.id")));
        }
        LOG.info("ProjectRoleValidateHelper.getProRoleByProTeam, retDataMap.size", proRoleDataArr == null ? 0 :
                retDataMap.size());
        return retDataMap;
    }
    /**
     * Runs the symbol part of checkName alone, with no duplicate lookup.
     */
    public static List<String> checkNameValidity(OrmLocaleValue name) {
        List<String> result = new ArrayList<>(16);
        String CnName = name.getLocaleValue_zh_CN();
        String EnName = name.getLocaleValue_en();
        // When both the Chinese and the English value are empty, no locale is scanned and the
        // result is empty.
        if(HRStringUtils.isEmpty(CnName)&&HRStringUtils.isEmpty(EnName)){
            return result;
        }
        Set<Map.Entry<String, String>> entries = name.entrySet();
        for (Map.Entry<String, String> nameEntry : entries) {
            String value = nameEntry.getValue();
            // 名称不允许带特殊符号（!_/\）
            if (value.contains("!") || value.contains("_") || value.contains("\\") || value.contains("/")) {
                // The first value in any locale that holds !, _, \ or / adds "specialsymbols"
                // once, and the scan stops there.
                result.add("specialsymbols");
                break;
            }
        }
        return result;
    }
    /**
     * 校验名称
     * @param name 名称
     * @param teamId 项目团队id
     * @param id 项目角色id
     * @return 验证结果
     */
    public static List<String> checkName(OrmLocaleValue name,Long teamId, Long id) {
        // Returns "specialsymbols" and/or "NameExist". The symbol scan runs first, and a name with
        // a symbol still goes on to the duplicate check.
        List<String> result = new ArrayList<>();
        String CnName = name.getLocaleValue_zh_CN();
        String EnName = name.getLocaleValue_en();
        // A name whose Chinese and English values are both empty skips every check.
        if(HRStringUtils.isEmpty(CnName)&&HRStringUtils.isEmpty(EnName)){
            return result;
        }
        Set<Map.Entry<String, String>> entries = name.entrySet();
        for (Map.Entry<String, String> nameEntry : entries) {
            String value = nameEntry.getValue();
            // 名称不允许带特殊符号（!_/\）
            if (value.contains("!") || value.contains("_") || value.contains("\\") || value.contains("/")) {
                result.add("specialsymbols");
                break;
            }
        }
        // Both enable values "1" and "10" count as roles that hold a name.
        List<String> enableValue = new ArrayList<>(3);
        enableValue.add("1");
        enableValue.add("10");
        // A null or zero team id skips the duplicate check, so only the symbol result is returned.
        if(!Objects.isNull(teamId)&&teamId!=0l){
            DynamicObject[] query = PR_SERVICE_HELPER.query("id,name", new QFilter[] {
                    new QFilter("projteam", "=", teamId),
                    new QFilter("enable", "in", enableValue),
                    new QFilter("iscurrentversion", "=", "1") });
            for (DynamicObject dynamicObject : query) {
                OrmLocaleValue roleName = (OrmLocaleValue)dynamicObject.get("name");
                Long dataId = dynamicObject.getLong("id");
                // The record's own id is skipped, so re-saving an unchanged name passes.
                if(!dataId.equals(id)){
                    // Values are compared across languages. An English value of the new name that
                    // equals the Chinese value of a stored name is a clash, and empty values never
                    // match. The labelled break ends the scan for this stored role only, so
                    // "NameExist" is added once for each clashing role.
                    entriesLoop:
                    for (Map.Entry<String, String> entry : entries) {
                        Set<Map.Entry<String, String>> lang = roleName.entrySet();
                        for (Map.Entry<String, String> roleNameEntry : lang) {
                            String nameValue = entry.getValue();
                            if (HRStringUtils.isNotEmpty(nameValue) && nameValue.equals(roleNameEntry.getValue())) {
                                result.add("NameExist");
                                break entriesLoop;
                            }
                        }
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * 验证无效数据
     *
     * @return 验证结果
     */
    public static List<String> checkEffectiveness(DynamicObject superRoles,DynamicObject projteam) {
        // An empty or null object passes. Only an enable value of exactly "0" is flagged, with
        // "superroles" and "projteam" as the keys.
        List<String> result = new ArrayList<>(3);
        // 上级角色（可为空）：若选择了数据，则判断数据是否有效，无效则提示：“上级角色已禁用，请修改。”；
        if (!HRObjectUtils.isEmpty(superRoles) && "0".equals(superRoles.getString("enable"))) {
            result.add("superroles");
        }
        //项目团队
        if (!HRObjectUtils.isEmpty(projteam) && "0".equals(projteam.getString("enable"))) {
            result.add("projteam");
        }
        return result;
    }
    /**
     * 校验上级角色链中是否出现当前角色（即选择了自己的下级角色为上级角色）
     *
     * @return 验证结果
     */
    public static List<String> checkSubordinateRelations(DynamicObject entity) {
        // The superior is read from the record being saved, so an unsaved superior choice is what
        // gets tested.
        DynamicObject superroles = entity.getDynamicObject("superroles");
        List<String> result = new ArrayList<>(3);
        // With no superior role there is no chain to follow, and the result is empty.
        if(HRObjectUtils.isEmpty(superroles)){
          return result;
        }
        // All enabled, current-version roles are loaded once into an id map, so the chain can be
        // walked in memory without a query per step.
        DynamicObject[] dynamicObjects = PR_SERVICE_HELPER.query("superroles,id",
                new QFilter[] {new QFilter("enable", "=", "1"),
                new QFilter("iscurrentversion", "=", "1")});
        Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        // The walk starts at the record itself, not at the stored copy. It looks for the record's
        // own id higher up the chain.
        if(superChainContains(entity, entity.getLong("id"), map)){
            result.add("subordinateRelations");
        }

        return result;
    }
    /**
     * Follows the superroles links upward and returns true as soon as a superior's id equals id.
     * Example: stored A has superior B and B has superior C, and C is now given superior A. The
     * walk checks A, then B, then C, and C equals id, so it returns true.
     */
    private static boolean superChainContains(DynamicObject dyn, Long id, Map<Long, DynamicObject> map) {
        if(Objects.isNull(dyn)){
            return false;
        }
        DynamicObject superroles = dyn.getDynamicObject("superroles");
        if(!HRObjectUtils.isEmpty(superroles)){
            Long superId = superroles.getLong("id");
            // The next step uses the stored row from the map. A superior that is disabled or not
            // the current version is missing from the map, so the walk ends there with false.
            superroles = map.get(superId);
            if(superId.equals(id)){
               return true;
            }
            return superChainContains(superroles, id,map);
        }
        return false;
    }

    /**
     * 日期格式化yyyy-MM-dd格式
     */
    public static Date formatDate(Date date){
        // Formatting and parsing through "yyyy-MM-dd" sets the time to midnight in the default
        // time zone, so values from the same day compare equal. A new formatter is created on
        // every call because SimpleDateFormat keeps internal state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return  format.parse(format.format(date));
        } catch (ParseException e) {
            LOG.error(e);
        }
        // Reached only after a parse failure. It returns the current instant, which is not cut to
        // the day.
        return new Date();
    }
    /**
     * 验证日期合理性
     *
     * @return 验证结果
     */
    public static List<String> checkDateReasonable(DynamicObject entity) {
        // Combines checkEstablishDate and checkProRoleDesignDate on one record and returns their
        // keys in that order.
        List<String> result = new ArrayList<>(3);
        //设计日期
        Date design = formatDate(entity.getDate("design"));
        DynamicObject projteam = entity.getDynamicObject("projteam");
        // 项目团队成立日期, 设计日期应>=项目团队成立日期；
        if(!HRObjectUtils.isEmpty(projteam)){
            Date projteamDate = projteam.getDate("establishmentdate");
            Date establishmentdate = formatDate(projteamDate);
            // Only a design date strictly earlier than the team's establishment date is flagged.
            // The same day passes.
            if(design.getTime() < establishmentdate.getTime()){
                result.add("designBeforeEst");
            }
        }
        // 首次完整版本模型：生效日期应>=设计日期。
        if (formatDate(entity.getDate(BSED)).getTime() < design.getTime()) {
            // The effective date is compared with the design date, both cut to the day. Example:
            // design on day 10 with bsed on day 9 is flagged, and bsed on day 10 passes.
            result.add("efiBeforeDesign");
        }



        return result;
    }


    /**
     * 验证设立日期应晚于或等于所属项目团队的成立日期
     */
    public static List<String> checkEstablishDate(DynamicObject proRoleDyn) {
        // Same rule as the first half of checkDateReasonable, returning only "designBeforeEst"
        // when it applies.
        List<String> result = new ArrayList<>(16);
        //设计日期
        Date design = formatDate(proRoleDyn.getDate("design"));
        DynamicObject projTeamDyn = proRoleDyn.getDynamicObject("projteam");
        // 项目团队成立日期, 设计日期应>=项目团队成立日期；若不满足，提示：“%1$s：设计日期应晚于或等于所属项目团队的成立日期%2$s，请修改。”
        if(!HRObjectUtils.isEmpty(projTeamDyn)){
            Date projTeamDate = projTeamDyn.getDate("establishmentdate");
            Date establishDate = formatDate(projTeamDate);
            // Comparing whole days means a team established later on the same calendar day does
            // not trigger the key.
            if(design.getTime() < establishDate.getTime()){
                result.add("designBeforeEst");
            }
        }
        return result;
    }
    /**
     * 校验设计日期和模型生效日期关系
     */
    public static List<String> checkProRoleDesignDate(DynamicObject entity) {
        // Same rule as the second half of checkDateReasonable, returning only "efiBeforeDesign"
        // when it applies.
        List<String> result = new ArrayList<>(1);

        //设计日期
        Date design = formatDate(entity.getDate("design"));
        // 首次完整版本模型：生效日期应>=设计日期，若不满足，提示“%1$s：生效日期应大于等于设计日期，请修改。”；
        if (formatDate(entity.getDate(BSED)).getTime() < design.getTime()) {
            // Only a strictly earlier effective date is flagged, for example bsed on day 4 against
            // design on day 5.
            result.add("efiBeforeDesign");
        }

        return result;
    }
    /**
     * 校验主负责人逻辑
     *规则：
     * 1. 项目团队至少需要有一个主负责角色（是否主负责角色=是），否则提示：“%s：项目团队中至少需要有一个主负责角色。”；
     * 2. 替换原主负责角色时，当前角色的生效日期应为今天，否则提示“%s：替换原主负责角色，设立日期请选择今天。”
     */
    public static List<String> checkTheMainLeader(DynamicObject proRoleDyn){
        // With no team set, no rule runs and the result is empty.
        List<String> result = new ArrayList<>(3);
        DynamicObject projTeam = proRoleDyn.getDynamicObject("projteam");
        if(!HRObjectUtils.isEmpty(projTeam)){
            // Finds the team's stored main roles: enabled, current version and flagged isdutypers.
            DynamicObject[] roles = PR_SERVICE_HELPER.query("isdutypers,id,name,number",
                    new QFilter[]{new QFilter("enable", "=", "1"),
                            new QFilter("projteam", "=", projTeam.getLong("id")),
                            new QFilter("isdutypers", "=", "1"),
                            new QFilter("iscurrentversion", "=", "1")});
            boolean isdutypers = proRoleDyn.getBoolean("isdutypers");
            if(roles.length != 0){
                DynamicObject dbMainRole = roles[0];
                // The record's boid is compared with only the first stored main role.
                boolean dbMainIsNotMe = proRoleDyn.getLong("boid") != dbMainRole.getLong("id");

                // 新增主负责角色且原主负责角色未立即结束生效
                if(isdutypers && dbMainIsNotMe  && !curRoleEffectToday(proRoleDyn)){
                    // A newly flagged main role, while another role is stored as main, must take
                    // effect today. Otherwise "addAnotherLeader" is added, and the loop below
                    // still runs.
                    result.add("addAnotherLeader");
                 // 主负责角色取消主负责角色
                }

                for (DynamicObject role : roles) {
                   Long roleId =  role.getLong("id");
                   // When this record is itself a stored main role and is now unflagged, the team
                   // would lose its main role, so "atLeastOneLeader" is added and the method
                   // returns at once.
                   if(roleId.equals(proRoleDyn.getLong("id"))&&!isdutypers){
                       result.add("atLeastOneLeader");
                       return result;
                   }
                }
            }else{
                // 项目团队中没有主负责角色，且当前角色也不是主负责角色
                if(!isdutypers) {
                    // The team has no stored main role and this record is not flagged either, so
                    // the team would still have none.
                    result.add("atLeastOneLeader");
                }
            }
        }
        return result;
    }

    /**
     * 判断当前日期是否设置为参数角色生效日期
     * @param proRoleDyn  项目角色
     * @return true 当前日期即为生效日期，false 当前日期非生效日期
     */
    public static boolean curRoleEffectToday(DynamicObject proRoleDyn) {
        // The effective date is converted to a calendar date in the system time zone and compared
        // with today, so the time of day does not matter.
        return LocalDateTime.ofInstant(proRoleDyn.getDate(BSED).toInstant(), ZoneId.systemDefault()).toLocalDate().isEqual(LocalDate.now());
    }

    /**
     * 验证协作关系有效性
     * @param entity 项目角色数据对象
     * @return set中有元素就是不合法
     */
    public static Set<String> checkCollaborationEffective(DynamicObject entity) {
        // Each entry row whose partner work role has an enable value other than "1" adds "type
        // name;role name". The LinkedHashSet keeps entry order and drops repeated pairs.
        Set<String> result = new LinkedHashSet<>();
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            // 协作岗位
            DynamicObject workRole =  dynamicObject.getDynamicObject("parent");
            String enable = workRole.getString("enable");
            if(!"1".equals(enable)){
                String workRoleName =  workRole.getString("name");
                DynamicObject reportCorelType = dynamicObject.getDynamicObject("reportcoreltype");
                String reportCorelTypeName = reportCorelType.getString("name");
                result.add(reportCorelTypeName+ symbol +workRoleName);
            }
        }

        return result;
    }

    /**
     * 以当天日期验证协作关系是否存在循环
     * @param entity 项目角色数据对象
     * @return 出现循环的协作类型名称
     */
    public static Set<String> checkSameTypeCollaborationCycle(DynamicObject entity) {
        // Returns the names of the collaboration types whose chain loops back to this role's work
        // role on the dates involved.
        Set<String> result = new LinkedHashSet<>();
        DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
        if(!Objects.isNull(entryentity)&&entryentity.size() != 0){
            // Today is cut to the day. It is the upper bound for stored relations and the end date
            // given to the page rows.
            Date today = formatDate(new Date());
            // 先判断这个项目角色是否有映射到岗位上
            DynamicObject role = getWorkRoleByProjectRoleId(entity);
            // A project role with no mapped work role has no stored relations that could close a
            // loop, so nothing is reported.
            if(role == null){
                return result;
            }
            Long roleId = role.getLong("id");
            //获取数据库表中有效的岗位映射关系，以及本次页面数据
            Map<Long,List<DynamicObject>> infoMap = getEffctiveDatas(entryentity, role, today,
                    formatDate(entryentity.get(0).getDate(EFFECTDATE)));
            StringBuilder printResult = new StringBuilder();
            for (Map.Entry<Long, List<DynamicObject>> valueEntry : infoMap.entrySet()) {
                List<DynamicObject> value =valueEntry.getValue();
                // Relations are grouped by owning role, so isCycle can list every relation that
                // starts at a given parent.
                Map<Long, List<DynamicObject>> roleIdAndParentsList = value
                    .stream()
                    .collect(Collectors.groupingBy(item -> item.getLong(ROLE_ID), Collectors.toList()));
                // getEffctiveDatas puts page rows first and builds each type from a page row, so
                // element 0 is always a page row of that type.
                DynamicObject entryData = value.get(0);
                Stack<DynamicObject> stack = new Stack<>();
                stack.add(entryData);
                boolean hasCycle;
                    hasCycle = isCycle(roleIdAndParentsList, roleId, stack,entryData);
                    if (hasCycle) {
                        // The type name is taken from the starting row, which was built with that
                        // reportingtype.
                        result.add(entryData.getString("reportingtype.name"));
                        // After a cycle the stack holds the chain, and popping prints it from the
                        // last link down: id, role, parent and the bsed and bsled days.
                        while(!stack.isEmpty()){
                            DynamicObject pop = stack.pop();
                            printResult.append("id").append(':').append(pop.getLong("id"))
                                    .append("==").append(pop.getString("role.name")).append("-->").append(pop.getString("parent.name"))
                                    .append(':').append(HRDateTimeUtils.format(pop.getDate(BSED),"yyyy-MM-dd")).append("——").append(HRDateTimeUtils.format(pop.getDate(BSLED),"yyyy-MM-dd"))
                                    .append(System.lineSeparator());
                        }

                        LOG.info(MessageFormat.format("==Cycle validate result:{0}{1}",System.lineSeparator(),printResult.toString()));
                        // The builder is cleared after each logged cycle, so every log entry shows
                        // one chain.
                        printResult.delete(0,printResult.length());
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Walks up the collaboration chain of one type, starting at entryData. At each step it follows
     * the first parent relation whose dates overlap the interval shared by the whole chain so far;
     * when none does, the walk ends without a cycle. A cycle is reported only when a relation whose
     * role is roleId is reached while that shared interval is still non-empty. On a cycle the stack
     * is left holding the chain, and the caller pops it for the log.
     */
    private static boolean isCycle(Map<Long, List<DynamicObject>> roleIdAndParentsList, Long
            roleId, Stack<DynamicObject> stack,DynamicObject entryData) {
        // overlappingDate starts as zeros. hasTimeOverlapping treats zeros as "no shared interval
        // yet" and then uses the current row's own dates.
        boolean hasCycle = false;
        long[] overlappingDate = new long[2];
        /*
            沿协作链向上遍历时记录相交时间区间，后续节点与该相交区间比较是否重叠。
         */
        while (!stack.isEmpty()&&!hasCycle) {
            DynamicObject current = stack.pop();
            // Reaching the starting row again resets the shared interval, so the walk starts with
            // that row's own dates.
            if(current == entryData){
                overlappingDate = new long[2];
            }
            Long parentId = current.getLong(PARENT_ID);
            // The next candidates are the relations owned by the current row's parent, one step up
            // the chain.
            List<DynamicObject> dynamicObjects = roleIdAndParentsList.get(parentId);
            if(dynamicObjects == null || dynamicObjects.size() == 0){
                // A parent with no relations of this type ends the chain without a cycle.
                break;
            }
            boolean followed = false;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 判断树枝相交时间
                if(hasTimeOverlapping(current, dynamicObject, overlappingDate)) {
                    // hasTimeOverlapping has already narrowed the shared interval in place.
                    // Example: page row on days 5–20, P→Q on days 1–10, Q→R on days 8–30. The
                    // interval shrinks to 5–10, then 8–10, and R's own page row still overlaps it,
                    // so a cycle is found.
                    followed = true;
                    if(roleId.equals(dynamicObject.getLong(ROLE_ID))){
                        hasCycle = true;
                        // current is pushed back so the stack still holds the whole chain for the
                        // caller's log.
                        stack.push(current);
                        break;
                    }else{
                        // current goes under the next link. The next loop pass pops that link and
                        // continues from its parent.
                        stack.push(current);
                        stack.push(dynamicObject);
                        break;
                    }
                }
            }
            // No relation under the parent overlaps the chain's dates: the walk ends without a cycle.
            if(!followed){
                break;
            }
        }
        return hasCycle;
    }

    /**
     * Treats both ranges as inclusive whole days. Once a shared interval exists, it replaces
     * current's own dates in the test.
     */
    private static boolean hasTimeOverlapping(DynamicObject current, DynamicObject dynamicObject, long[] overlappingDate) {
        long currentStart = formatDate(current.getDate(BSED)).getTime();
        long currentEnd = formatDate(current.getDate(BSLED)).getTime();
        long dyStart = formatDate(dynamicObject.getDate(BSED)).getTime();
        long dyEnd = formatDate(dynamicObject.getDate(BSLED)).getTime();
        if(overlappingDate[0] != 0 && overlappingDate[1] != 0){
            // 已有相交区间时，以相交区间参与比较
           currentStart = overlappingDate[0];
           currentEnd = overlappingDate[1];
        }

        // Two ranges overlap when each one starts on or before the other one ends. Ranges that
        // touch on a single day count as overlapping.
        boolean result = dyEnd >= currentStart && dyStart <= currentEnd ;
        if(result){
            // The shared interval shrinks to the intersection. Example: 5–20 against 1–10 leaves
            // 5–10.
            Long repeatTimeStart = Math.max(currentStart,dyStart);
            Long repeatTimeEnd = Math.min(currentEnd,dyEnd);
            overlappingDate[0] = repeatTimeStart;
            overlappingDate[1] = repeatTimeEnd;

        }

        return result;
    }
    /**
     * Builds one list per collaboration type on the page. Synthetic relations built from the page
     * rows come first, then the stored relations of that type.
     */
    private static  Map<Long,List<DynamicObject>> getEffctiveDatas(DynamicObjectCollection entryentity,
                                                    DynamicObject role,Date today,Date date){

        // A type used on several rows appears more than once here. Its map entry is rebuilt with
        // the same content each time.
        List<Long> reportcoreltypeIds = entryentity.stream().map(entry -> entry.getLong("reportcoreltype.id")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        DynamicObject[] effctiveData = queryEffctiveDataBck(serviceHelper,reportcoreltypeIds,today,date);
        Map<Long,List<DynamicObject>> infoMap = Maps.newHashMapWithExpectedSize(reportcoreltypeIds.size());
        for (Long reportcoreltypeId : reportcoreltypeIds) {
            List<DynamicObject> infoList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : entryentity) {
                if(reportcoreltypeId.equals(dynamicObject.getLong("reportcoreltype.id"))){
                    DynamicObject newDy = serviceHelper.generateEmptyDynamicObject();
                    // A page row starts at its effect date and ends today, so it covers only the
                    // days up to now.
                    newDy.set(BSED,formatDate(dynamicObject.getDate(EFFECTDATE)));
                    newDy.set(BSLED,formatDate(new Date()));
                    newDy.set("parent",dynamicObject.getDynamicObject("parent"));
                    // The role is the mapped work role, not the project role, so its id matches
                    // stored relations' role.id and the roleId used by isCycle.
                    newDy.set("role",role);
                    newDy.set("reportingtype",dynamicObject.getDynamicObject("reportcoreltype"));
                    infoList.add(newDy);
                }
            }
            for (DynamicObject effctiveDatum : effctiveData) {
                if(reportcoreltypeId.equals(effctiveDatum.getLong("reportingtype.id"))){
                    infoList.add(effctiveDatum);
                }
            }
            infoMap.put(reportcoreltypeId,infoList);
        }
        return infoMap;
    }
    /**
     * Loads the full current-version work-role row mapped to the project role by its position
     * field.
     */
    private static DynamicObject getWorkRoleByProjectRoleId(DynamicObject entity) {
        Long projectRoleId = entity.getLong("id");
        HRBaseServiceHelper workroleshr = new HRBaseServiceHelper("hbpm_workroleshr");
        return workroleshr.loadDynamicObject(new QFilter[] {
                new QFilter("position", "=", projectRoleId),
                new QFilter("iscurrentversion", "=", "1") });
    }

    /**
     * Reads stored relations of the listed types that are enabled and have datastatus "1" or "2"
     * with iscurrentversion "0".
     */
    private static DynamicObject[] queryEffctiveDataBck(HRBaseServiceHelper serviceHelper,
                                                        List<Long> reportcoreltypeIds,Date today,
                                                        Date effectdate) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter typeFilter = new QFilter("reportingtype", "in", reportcoreltypeIds);
            QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"}).and("iscurrentversion", "=", "0");
            // Keeps relations that start on or before today and end on or after the effect date,
            // meaning they overlap the range from the effect date to today.
            QFilter dateFilter = (new QFilter(BSED, "<=", today)).and(new QFilter(BSLED, ">=", effectdate));
            return serviceHelper.query("id,bsed,bsled,parent.id,parent.name,role.id,role.name,reportingtype.id,reportingtype.name", new QFilter[] {enableFilter, typeFilter, statusFilter, dateFilter});
    }

    /**
     * 校验组织协作关系唯一
     * @param entity 校验数据包
     * @return 重复的协作类型名称
     */
    public static Set<String> checkSameTypeCollaborationUnique(DynamicObject entity) {

        // Returns the type names that are used more than once, either on the page or across the
        // page and stored relations.
        Set<String> result = new LinkedHashSet<>();
        DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
        if(Objects.isNull(entryentity)||entryentity.size()==0){
            return result;
        }
        // The window runs from the role's bsed to today, both cut to the day. Stored relations
        // that overlap it count as clashes.
        long endTime = formatDate(new Date()).getTime();
        long startTime = formatDate(entity.getDate(BSED)).getTime();
        Map<Long,List<DynamicObject>>  classificationMap = new HashMap<>();
        //协作类型分组
        getClassificationMap(entryentity, classificationMap);

        Collection<List<DynamicObject>> values =  classificationMap.values();
        for (List<DynamicObject> value : values) {
            // A type used on two or more page rows is reported by the name on its first row.
            if(value.size()>1){
                result.add(value.get(0).getString("reportcoreltype.name"));
            }
        }
        //boid为0表示新建单据
        if (result.size() > 0 || 0L == entity.getLong("boid")) {
            // When there are page repeats, or the record is new (boid 0), the result is returned
            // before any stored data is read.
            return result;
        }
        //根据项目角色获取岗位id
        DynamicObject workRole = getWorkRoleByProjectRoleId(entity);
        // With no mapped work role there are no stored relations to compare.
        if(workRole == null){
            return result;
        }
        long workRoleIdByProjectRoleId = workRole.getLong("id");
        //根据岗位id及协作类型获取数据库数据
        Map<Long, List<DynamicObject>> enableReportRelations4UniCheck =
                ReportRelationApiServiceHelper.getEnableReportRelations4UniCheck(classificationMap.keySet(),workRoleIdByProjectRoleId
                );

        // The stored relations are looked up by type id, one entry for each type used on the page.
        Set<Map.Entry<Long, List<DynamicObject>>> entries = classificationMap.entrySet();

        for (Map.Entry<Long, List<DynamicObject>> typeEntry : entries) {
            // Each type now has exactly one page row, because any repeat already returned above,
            // so element 0 represents the type.
            DynamicObject current = typeEntry.getValue().get(0);
            List<DynamicObject> enableReportRelations = enableReportRelations4UniCheck.get(typeEntry.getKey());
            // 判断是否存在是否相交
            getTimeIntersection(enableReportRelations, current, startTime, endTime,result);

        }

        return result;
    }
    
    private static void getTimeIntersection(List<DynamicObject> dynamicObjects, DynamicObject current, long startTime,
                                            long endTime,  Set<String> result) {
        // A type with no stored relations cannot clash.
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return ;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long end  = formatDate(dynamicObject.getDate(BSLED)).getTime();
            long start = formatDate(dynamicObject.getDate(BSED)).getTime();
            // The test is inclusive on both ends. Example: a window of days 10–20 against a stored
            // relation of days 18–40 overlaps.
            if(end >= startTime && start <= endTime){
                // 当前操作的项目角色已有关系不警告
                if(current.getLong("reportingrelboid") != dynamicObject.getLong("boid")){
                    // A stored relation whose boid equals the row's reportingrelboid is the row's
                    // own relation and is skipped. The first other overlapping relation reports
                    // the type and ends the scan.
                    result.add(current.getString("reportcoreltype.name"));
                    break;
                }
            }
        }

    }
    /**
     * Fills the caller's map with entry rows grouped by reportcoreltype.id. The LinkedHashSet
     * keeps types in first-seen order, and rows keep their entry order within each type.
     */
    private static void getClassificationMap(List<DynamicObject> entryentity, Map<Long,List<DynamicObject>> classificationMap) {
        Set<Long> typeIds = Sets.newLinkedHashSetWithExpectedSize(entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            typeIds.add(dynamicObject.getLong("reportcoreltype.id"));
        }
        for (Long typeId : typeIds) {
            List<DynamicObject> typeRows = new ArrayList<>();
            for (DynamicObject dynamicObject : entryentity) {
                if(typeId.equals(dynamicObject.getLong("reportcoreltype.id"))){
                    typeRows.add(dynamicObject);
                }
            }
            classificationMap.put(typeId, typeRows);
        }
    }

    /**
     * 项目团队已有主负责角色时弹出确认提示。点击是，则继续提交。点击否，则终止提交。
     */
    public static boolean alterConfigWindow(DynamicObject entity, OperateOption option) {
        // Works in two rounds. On the first submission there is no answer under OP_KEY, so a team
        // that already has a main role raises KDInteractionException carrying a warning. On the
        // resubmission the answer comes back in the "interactionconfirmresult" option.
        String confirmResultString = option.getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult intConfirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (intConfirmResult.getResults().containsKey(OP_KEY)) {
            String result = intConfirmResult.getResults().get(OP_KEY);
            // Only the answer "Yes" continues. Any other stored answer stops the save.
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        } else {
            DynamicObject pj = entity.getDynamicObject("projteam");
            if (!HRObjectUtils.isEmpty(pj)) {
                DynamicObject role = PR_SERVICE_HELPER.queryOne("isdutypers,id,name,number",
                    new QFilter[] {new QFilter("enable", "=", "1"),
                        new QFilter("projteam", "=", pj.getLong("id")),
                        new QFilter("isdutypers", "=", "1"),
                        new QFilter("iscurrentversion", "=", "1")});
                if(null==role){
                    // A team with no enabled, current-version main role needs no confirmation.
                    return true;
                }
                InteractionContext interactionContext = new InteractionContext();
                StringBuilder message = getProDutyRoleValidatorMsg(entity, pj, role);
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(message.toString());
                errorInfo.setLevel(ErrorLevel.Warning);
                interactionContext.addOperateInfo(errorInfo);
                // Throwing ends the current call. The platform shows the warning, and the user's
                // answer arrives on the next call under OP_KEY.
                throw new KDInteractionException(OP_KEY, interactionContext);
            }
        }
        // Reached only when no answer is stored and the record has no team.
        return false;
    }

    /**
     * The message names the team, the stored main role and the new role, each as name/number. A
     * null role leaves the old name and number as null, and String.format prints them as "null".
     */
    public static StringBuilder getProDutyRoleValidatorMsg(DynamicObject entity, DynamicObject pj,
                                                           DynamicObject role) {
        StringBuilder message = new StringBuilder();
        String pJName = pj.getString("name");
        String pJNumber = pj.getString("number");
        String oldName = null;
        String oldNumber = null;
        if(null != role){
            oldName = role.getString("name");
            oldNumber = role.getString("number");
        }

        String newName = entity.getString("name");
        String newNumber = entity.getString("number");

        message.append(
            String.format(Locale.ROOT, ResManager.loadKDString(
                "项目团队“%1$s/%2$s”中已有主负责角色“%3$s/%4$s”，选择继续后，主负责角色将替换为“%5$s/%6$s”。",
                "ProjectRoleValidateHelper_0", SYSTEM_TYPE,
                new Object[0]), pJName, pJNumber, oldName, oldNumber, newName,newNumber));
        return message;
    }

    /**
     * 按编码规则生成项目角色编号
     *
     * @param type opplugin：批量获取编号；form：读取第一条数据的编号
     * @param dyArray 项目角色数组
     */
    public static void updateNumberRule(String type, DynamicObject[] dyArray) {
        //判断编码规则是否存在
        boolean exist = CodeRuleServiceHelper.isExist("hbpm_projectrolesdetail", dyArray[0],null);
        //存在编码规则进入
        if (!exist) {
            // When the hbpm_projectrolesdetail coding rule does not apply to the first element,
            // numbers are left unchanged. dyArray must have at least one element, because element
            // 0 is read.
            return;
        }
        // "opplugin" assigns numbers to the whole array in one batch, and "form" reads a number
        // for the first element only. Any other type value does nothing.
        if ("opplugin".equals(type)) {
            CodeRuleServiceHelper.getNumbers("hbpm_projectrolesdetail",
                    Arrays.stream(dyArray).collect(Collectors.toList()));
        } else if ("form".equals(type)) {
            try {
                CodeRuleServiceHelper.readNumber("hbpm_projectrolesdetail", dyArray[0], "");
            } catch (KDException e) {
                // The platform exception is rethrown as a business exception with the same
                // message.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 验证角色方案导入信息正确性
     * @param rolePlan 角色方案数据包
     * @param pjDyn 导入的项目团队数据包
     * @return 验证信息列表
     */
    public static List<String> validRolePlanImportInfo(DynamicObject rolePlan, DynamicObject pjDyn){
        // An empty plan returns an immutable empty list. Any other path returns a mutable list of
        // localized messages.
        DynamicObjectCollection roleCol = rolePlan.getDynamicObjectCollection("entryentity");
        List<String> result = new ArrayList<>();

        if(ObjectUtils.isEmpty(roleCol)){
            return Collections.emptyList();
        }

        // Counting non-empty values and comparing with the set sizes finds repeats inside the
        // plan. Example: three names with only two distinct values give 2 against 3.
        int noEmptyNameCount = 0, noEmptyNumberCount = 0;
        Set<String> nameSet = new HashSet<>(roleCol.size()), numberSet = new HashSet<>(roleCol.size());

        for(DynamicObject dyn : roleCol){
            String number = dyn.getString("plannumber");

            if(HRStringUtils.isNotEmpty(number)){
                ++noEmptyNumberCount;
                numberSet.add(number);
            }
            String name = dyn.getString("planname");
            if(HRStringUtils.isNotEmpty(name)){
                ++noEmptyNameCount;
                nameSet.add(name);
            }
        }

        // 是否存在重复编号和名称
        if(numberSet.size() != noEmptyNumberCount || nameSet.size() != noEmptyNameCount){
            // Repeats inside the plan skip the stored-data number and name checks, so only one of
            // the two kinds of message appears.
            String nameOrNumberRepeat = ResManager.loadKDString("页面所录编码或名称存在重复。", "ProjectRoleValidateHelper_22", SYSTEM_TYPE, new Object[0]);
            result.add(nameOrNumberRepeat);
        }else{
            // 后台是否存在重复编号
            String numberErrMg = checkNumberOrName(numberSet, "number", null, false);
            // 同项目团队下后台是否存在重复名称
            String nameErrMg = checkNumberOrName(nameSet, "name", pjDyn.getLong("id"), true);

            // Numbers are checked against every stored role. Names are checked only within the
            // team, among enabled current versions.
            if(!StringUtils.isEmpty(numberErrMg)){
                String numberExist = String.format(ResManager.loadKDString("项目角色编码“%s”已存在，请修改。", "ProjectRoleValidateHelper_23", SYSTEM_TYPE, new Object[0]), numberErrMg);
                result.add(numberExist);
            }
            if(!StringUtils.isEmpty(nameErrMg)){
                String nameExist = String.format(ResManager.loadKDString("项目角色名称“%s”已存在，请修改。", "ProjectRoleValidateHelper_24", SYSTEM_TYPE, new Object[0]), nameErrMg);
                result.add(nameExist);
            }
        }

        // 校验项目团队是否存在或被禁用
        String teamIsExist = validProjectTeamExist(pjDyn);
        result.add(teamIsExist);

        // 校验角色方案角色信息中是否只有一个主负责角色
        result.add(validEntryMultiDutyRole(roleCol));

        // 校验主负责人逻辑
        String teamMaiRole = validMainRoleFromDB(rolePlan, pjDyn);
        // Empty strings from passed checks are removed next, so the list holds only real messages,
        // in check order.
        result.add(teamMaiRole);

        // 将验证为空的字符串移除
        result.removeIf(HRStringUtils::isEmpty);
        return result;
    }

    /**
     * 校验项目团队是否存在或者被禁用
     * @param pjDyn 项目团队
     * @return 结果
     */
    private static String validProjectTeamExist(DynamicObject pjDyn) {
        // The team row must exist and also pass the interface's enable filter. The message ends
        // with a newline.
        String errMsg = ""; // 默认：没有错误信息

        HRBaseServiceHelper proHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        Long projectTeamId = pjDyn.getLong("id");
        if(!proHelper.isExists(new QFilter[]{Q_FILTER_ENABLE, new QFilter("id", "=", projectTeamId)})){
            errMsg = ResManager.loadKDString("“所属项目组织”不存在或已经被禁用，请重新选择。", "ProjectRoleValidateHelper_25", SYSTEM_TYPE, new Object[0]) + "\n";
        }
        return errMsg;
    }

    /**
     * 验证一条项目团队的方案中只有在一个主负责角色
     * @param roleCol 角色方案明细
     * @return 结果信息
     */
    private static String validEntryMultiDutyRole(DynamicObjectCollection roleCol){
        // Counts rows whose isdutypers string is "1". Two or more give the error, and zero or one
        // give an empty string.
        String mainMsg = "";
        int dutyCount = 0;
        for(DynamicObject dyn : roleCol){
            String isDutyPer = dyn.getString("isdutypers");
            if("1".equals(isDutyPer)){
                ++dutyCount;
            }
        }

        if(dutyCount > 1){
            mainMsg = ResManager.loadKDString("角色方案中只能有一个主负责角色。", "ProjectRoleValidateHelper_26", SYSTEM_TYPE, new Object[0]);
        }
        return mainMsg;
    }

    /**
     * 从后台角色表中验证主负责角色
     * @param rolePlan 角色方案
     * @param pjtDyn 项目团队
     * @return 验证结果
     */
    private static String validMainRoleFromDB(DynamicObject rolePlan, DynamicObject pjtDyn) {
        // Without a flagged row in the plan, the team must already have a stored main role. With a
        // flagged row and a stored main role, the plan's bsed must be today.
        DynamicObjectCollection roleCol = rolePlan.getDynamicObjectCollection("entryentity");
        Optional<DynamicObject> dutyRoleOpt = roleCol.stream().filter(role -> "1".equals(role.getString("isdutypers"))).findAny();
        if(!dutyRoleOpt.isPresent()){
            DynamicObject[] mainRoles = ProjectRoleQueryRepository.getInstance().queryMainRoleByProjectTeam(Collections.singletonList(pjtDyn.getLong("id")));
            if (mainRoles.length == 0) {
                return String.format(ResManager.loadKDString("%s：项目团队中至少需要有一个主负责角色。", "ProjectRoleValidateHelper_20", SYSTEM_TYPE, new Object[0]), pjtDyn.getString("name"));
            }
        }else{
            DynamicObject[] mainRoles = ProjectRoleQueryRepository.getInstance().queryMainRoleByProjectTeam(Collections.singletonList(pjtDyn.getLong("id")));
            if(mainRoles.length > 0){
                if (!curRoleEffectToday(rolePlan)) {
                    // The message uses the plan number of whichever flagged row findAny returned.
                    return String.format(ResManager.loadKDString("%s：替换原主负责角色，设立日期请选择今天。", "ProjectRoleValidateHelper_21", SYSTEM_TYPE, new Object[0]),
                    dutyRoleOpt.get().getString("plannumber"));
                }
            }
        }
        return "";
    }


    /**
     * 后台校验编号或名称重复(批量)
     */
    public static String checkNumberOrName(Set<String> nameOrNumberSet, String propertyName, Long projectTeamId,
                                           boolean isCheckName) {
        // Returns the matching stored values joined by ';', or null when the set is empty or
        // nothing matches.
        HRBaseServiceHelper proRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");

        if(nameOrNumberSet.size() < 1){
            return null;
        }
        QFilter[] qFilters;
        if (isCheckName) {
            // Names are checked only within the team, among enabled current versions. Numbers get
            // no extra filter, so every stored version of every role counts.
            QFilter projectTeamIdFilter = new QFilter("projteam.id", "=", projectTeamId);
            projectTeamIdFilter.and(FILTER_IS_CURRENT_VERSION).and(new QFilter("enable", "=", "1"));
            qFilters = new QFilter[] {projectTeamIdFilter, new QFilter(propertyName, "in", nameOrNumberSet)};
        } else {
            qFilters = new QFilter[] {new QFilter(propertyName, "in", nameOrNumberSet)};
        }
        DynamicObject[] dynArr = proRoleHelper.query(propertyName, qFilters);

        if (dynArr == null || dynArr.length == 0) {
            return null;
        }

        Set<String> repeatValues = new HashSet<>(16);
        // 找出重复的编号或名称
        for (DynamicObject dyn : dynArr) {
            String dbFiled = dyn.getString(propertyName);
            if (nameOrNumberSet.contains(dbFiled)) {
                // Values collect in a HashSet, so the joined text lists each value once and in no
                // fixed order.
                repeatValues.add(dbFiled);
            }
        }

        if(repeatValues.size() > 0){
            return String.join(";", repeatValues);
        }else{
            return null;
        }

    }

    public static String checkProRoleInfo(DynamicObject entity){
        // All six checks run even when an early one fails, so the queries cost the same whichever
        // check fails.
        List<String> checkNumber = checkNumber(entity);
        List<String> checkName = checkName((OrmLocaleValue)entity.get("name"),entity.getLong("projteam.id"), entity.getLong("id"));
        List<String> checkEffectiveness = checkEffectiveness(entity.getDynamicObject("superroles"), entity.getDynamicObject("projteam"));
        List<String> checkSubordinateRelations = checkSubordinateRelations(entity);
        List<String> checkDateReasonable = checkDateReasonable(entity);
        List<String> checkTheMainLeader = checkTheMainLeader(entity);

        // The key lists are merged into the name result in a fixed order: name, number, status,
        // hierarchy, dates, main role. checkMainInfo depends on that order because it keeps only
        // the last message.
        checkName.addAll(checkNumber);
        checkName.addAll(checkEffectiveness);
        checkName.addAll(checkSubordinateRelations);
        checkName.addAll(checkDateReasonable);
        checkName.addAll(checkTheMainLeader);
        return checkMainInfo(checkName,entity, SYSTEM_TYPE);
    }

    public static String checkCollaborationCycle(Set<String> collaborationEffective, String systemType) {
        String errMsg = "";
        for (String co : collaborationEffective) {
            // errMsg is replaced on each pass, so the result names the last type in set order. An
            // empty set returns an empty string.
            errMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("%s协作关系出现协作循环，请修改。", "ProjectRoleValidateHelper_5",
                    SYSTEM_TYPE, new Object[0]),
                co);
        }
        return errMsg;
    }

    public static String checkCollaborationUnique( Set<String> collaborationEffective, String systemType){
        // One sentence per type, joined with no separator. An empty set returns an empty string.
        StringBuilder buf = new StringBuilder();
        for (String co : collaborationEffective) {
            String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("同一时间段内，不能设置多条相同协作类型“%s”的协作信息，请修改。", "ProjectRoleValidateHelper_27",
                    SYSTEM_TYPE, new Object[0]),
                co);
            buf.append(msg);
        }
        return buf.toString();
    }

    public static String checkCollaborationDisable( Set<String> collaborationEffective, String
        systemType){
        String errMsg = "";
        for (String co : collaborationEffective) {
            // Each element must be "type name;role name". Part 0 and part 1 fill the two
            // placeholders.
            String[] split = co.split(symbol);
            // As in checkCollaborationCycle, only the last element's message is returned.
            errMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s对应的协作角色“%2$s”已禁用，请修改。", "ProjectRoleValidateHelper_3",
                    SYSTEM_TYPE, new Object[0]),
                split[0],split[1]);
        }
        return errMsg;
    }

    public static String checkMainInfo(List<String> checkName, DynamicObject entity, String systemType){
        // Dates in the messages are shown as yyyy-MM-dd. The formatter is local to this call, so
        // its state is not shared between calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String errMsg = null;
        // Each recognized key replaces errMsg, so the last recognized key in list order decides
        // the message. An empty list or one with only unknown keys returns null.
        for (String mess : checkName) {
            switch (mess) {

                case "NumberExist":
                    errMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("项目角色编码已存在，请修改。", "ProjectRoleValidateHelper_8",
                            SYSTEM_TYPE, new Object[0]));
                    break;
                case "NameExist":
                    errMsg = String.format(Locale.ROOT, ResManager.loadKDString("项目角色名称已存在，请修改。", "ProjectRoleValidateHelper_10", SYSTEM_TYPE, new Object[0]));
                    break;
                case "specialsymbols":
                    errMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s：项目角色名称不允许有特殊的分隔符（%2$s），请修改。", "ProjectRoleValidateHelper_11",
                            SYSTEM_TYPE, new Object[0]), entity.getString("name"), "!_/\\");
                    break;
                case "projteam":

                    String projTeam = ResManager.loadKDString("%s：所属项目团队已禁用，请修改。",
                        "ProjectRoleValidateHelper_12",
                        SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, projTeam,entity.getString("projteam.name"));
                    break;
                case "superroles":
                    errMsg = ResManager.loadKDString("上级角色已禁用，请修改。", "ProjectRoleValidateHelper_13", SYSTEM_TYPE, new Object[0]);
                    break;
                case "subordinateRelations":
                    String subordinateRelations = ResManager.loadKDString("%s：不能选择自己的下级角色为上级角色，请修改。",
                        "ProjectRoleValidateHelper_14",
                        SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, subordinateRelations,entity.getString("name"));
                    break;
                case "designBeforeEst":
                    String designBeforeEst = ResManager.loadKDString("%1$s：设立日期应晚于或等于所属项目团队的成立日期%2$s，请修改。",
                        "ProjectRoleValidateHelper_15",
                        SYSTEM_TYPE, new Object[0]);
                    // The message reads the team's establishment date from the record's projteam
                    // field. A record that got this key always has a team, because the check runs
                    // only when one is set.
                    errMsg = String.format(Locale.ROOT, designBeforeEst,entity.getString("number"),simpleDateFormat.format(entity.getDate("projteam.establishmentdate")));
                    break;
                case "efiBeforeDesign":
                    String efiBeforeDesign = ResManager.loadKDString("%s：生效日期应晚于或等于角色的设立日期，请修改。",
                        "ProjectRoleValidateHelper_16",
                        SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, efiBeforeDesign,entity.getString("number"));
                    break;
                case "efiBeforeProEarliestEfi":
                    String efiBeforeProEarliestEfi = ResManager.loadKDString("%1$s：生效日期应晚于或等于所属项目团队的最早生效日期%2$s，请修改",
                        "ProjectRoleValidateHelper_17",
                        SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, efiBeforeProEarliestEfi,entity.getString("number"),simpleDateFormat.format(entity.getDate("projteam.firstbsed")));
                    break;
                case "designBeforeEarliestEfi":
                    String desiBeforeProEarliestEfi = ResManager.loadKDString("%1$s：设立日期应晚于或等于所属项目团队的最早生效日期%2$s，请修改。",
                        "ProjectRoleValidateHelper_19",
                        SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, desiBeforeProEarliestEfi,entity.getString("number"),simpleDateFormat.format(entity.getDate("projteam.firstbsed")));
                    break;
                case "atLeastOneLeader":
                    String atLeastOneLeader = ResManager.loadKDString("%s：项目团队中至少需要有一个主负责人。", "ProjectRoleValidateHelper_18", SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, atLeastOneLeader,entity.getString("projteam.name"));
                    break;
                case "addAnotherLeader":
                    String addAnotherLeader = ResManager.loadKDString("%s：替换原主负责角色，设立日期请选择今天。", "ProjectRoleValidateHelper_21", SYSTEM_TYPE, new Object[0]);
                    errMsg = String.format(Locale.ROOT, addAnotherLeader, entity.getString("number"));
                    break;
                default:break;
            }
        }
        return errMsg;
    }

    /**
     * 判断生效日期是否不早于项目角色当前版本的生效日期
     * @param proRoleId 项目角色id
     * @param effDate 生效日期
     * @return false-生效日期早于当前版本生效日期，其余情况为true
     */
    public static boolean checkCurEffDate(Long proRoleId, Date effDate) {
        // No enabled, current-version row for the id returns true. Otherwise only an effective
        // date strictly before that row's bsed returns false.
        QFilter filter = new QFilter("id", "=", proRoleId);
        filter.and(new QFilter("enable", "=", "1")).and(new QFilter("iscurrentversion", "=", "1"));

        HRBaseServiceHelper proRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");

        DynamicObject dyn = proRoleHelper.queryOne("id,bsed", filter);
        if (dyn == null) {
            return true;
        }
        // The dates are not cut to the day here, so two times on the same day can still compare as
        // earlier.
        if(effDate.before(dyn.getDate(BSED))){
            return false;
        }
        return true;

    }

    /**
     * 上级角色设立时间判断：当前角色设立日期不能早于上级岗位的首次生效日期
     * @param parentWorkRoleId  上级岗位id
     * @param designDate 当前角色设立日期
     * @return false-设立日期早于上级岗位首次生效日期，其余情况为true
     */
    public static boolean checkSuperRolesEffDate(Long parentWorkRoleId,  Date designDate) {
        // Same pattern as checkCurEffDate, but against the work role's first effective date
        // (firstbsed) instead of its bsed.
        QFilter filter = new QFilter("id", "=", parentWorkRoleId);
        filter.and(new QFilter("enable", "=", "1")).and(new QFilter("iscurrentversion", "=", "1"));

        HRBaseServiceHelper proRoleHelper = new HRBaseServiceHelper("hbpm_workroleshr");

        DynamicObject dyn = proRoleHelper.queryOne("id,firstbsed,bsed", filter);
        if (dyn == null) {
            return true;
        }
        if(designDate.before(dyn.getDate("firstbsed"))){
            return false;
        }
        return true;

    }

    /**
     * 根据角色设立日期判断角色协作关系数据是否合理
     * @param coopInfoList 岗位最新版协作关系
     * @param targetObject 项目岗位数据
     * @param coopRelDynMap 项目系列岗位最新版协作关系
     * @param proTeamChgSaveErrList 岗位修改后协作关系数据不合理的数据列表
     * @param coopRelChgLastDateMap 岗位修改后协作关系数据不合理的岗位日期
     * @param proTeamDelErrList 岗位被删除时协作关系数据不合理的数据列表
     */
    public static void addCoopRelErrInfo(DynamicObjectCollection coopInfoList, DynamicObject targetObject,
                                         Map<Long, DynamicObject> coopRelDynMap,
                                         List<DynamicObject> proTeamChgSaveErrList,
                                         Map<Long, Date> coopRelChgLastDateMap,
                                         List<DynamicObject> proTeamDelErrList) {
        // 当前岗位首次生效日期
        Date coopTeamFirstDate = formatDateYYYYMMDD(targetObject.getDate("firstbsed"));
        // The role's own bsed is used as given, while the dates it is compared with are cut to the
        // day.
        Date sourceOrgEffDate = targetObject.getDate(BSED);
        for (DynamicObject coopInfo : coopInfoList) {
            // 协作岗位首次生效日期
            Date orgTeamFirstBSed = formatDateYYYYMMDD(coopInfo.getDate("parent.firstbsed"));
            // For each relation still in the map, the latest of three dates applies: the role's
            // firstbsed, the partner's firstbsed and the stored relation's bsed. Example: days 3,
            // 7 and 5 give day 7. A role bsed on day 6 then records the row with day 7.
            Long coopRelId = coopInfo.getLong("id");
            if(sourceOrgEffDate != null && orgTeamFirstBSed != null && coopRelDynMap.containsKey(coopRelId)){
                // 设立日期与最早生效日期比较
                Date lastEffDate = coopTeamFirstDate;
                // The stored relation supplies the bsed used as the third lower bound.
                DynamicObject coopRelDynDb = coopRelDynMap.get(coopRelId);
                Date coopRelEffDate = formatDateYYYYMMDD(coopRelDynDb.getDate(BSED));
                if (lastEffDate.before(orgTeamFirstBSed)) {
                    lastEffDate = orgTeamFirstBSed;
                }
                if (lastEffDate.before(coopRelEffDate)) {
                    lastEffDate = coopRelEffDate;
                }
                if (sourceOrgEffDate.before(lastEffDate)) {
                    proTeamChgSaveErrList.add(coopInfo);
                    coopRelChgLastDateMap.put(coopRelId, lastEffDate);
                }
                // Matched relations are removed from the caller's map. Whatever remains afterwards
                // was not in the current list and is treated as deleted.
                coopRelDynMap.remove(coopRelId);
            }
        }
        // 表明有删除的：判断删除日期是否满足合理条件
        if(!ObjectUtils.isEmpty(coopRelDynMap)){
            // A deleted relation whose bsed falls after the role's bsed is recorded as a deletion
            // error.
            for (DynamicObject coopRelDel : coopRelDynMap.values()) {
                Date coopRelDelEffDate = formatDateYYYYMMDD(coopRelDel.getDate(BSED));
                if(sourceOrgEffDate != null && sourceOrgEffDate.before(coopRelDelEffDate)){
                    proTeamDelErrList.add(coopRelDel);
                }
            }
        }
    }
    /**
     * 处理时间（只有yyyy-MM-dd）
     */
    public static Date formatDateYYYYMMDD(Date date) {
        // Cuts the time to the day through HRDateTimeUtils, the same way formatDate does. After a
        // parse failure it returns the current instant.
        String curProCoopEffDateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(curProCoopEffDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            LOG.error("parseDate ParseException", e);
        }
        return new Date();
    }
    /**
     * 返回项目角色及协作角色最新日期的项目角色map:
     * key-项目角色id，value：最新日期时的协作关系dynamicObject
     * @param enableRoleIdSet 可用项目角色id集合
     * @return proRoleCoopRelMap
     */
    public static Map<Long, DynamicObject> getProRoleCoopLastEffDynMap(Set<Long> enableRoleIdSet) {
        // Reads the enabled, current-version relations of the given roles, excluding reportingtype
        // 1010, and keeps for each role the one with the latest bsed.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter roleFilter = new QFilter("role", "in", enableRoleIdSet);
        QFilter reportingTypeFilter = new QFilter("reportingtype", "!=", 1010L);
        QFilter statusFilter = new QFilter("iscurrentversion", "in", "1");
        DynamicObject[] wrRelationArr = serviceHelper.query("id,bsed,role.id,firstbsed", new QFilter[] {enableFilter, roleFilter,statusFilter,reportingTypeFilter});
        Map<Long, DynamicObject> proRoleCoopRelMap = new HashMap<>(16);

        for (DynamicObject proDyn : wrRelationArr) {
            Long proRoleId = proDyn.getLong("role.id");
            Date proRoleRelEffDate = proDyn.getDate(BSED);
            // The first relation seen for a role is stored, and the comparison below replaces it
            // only with a strictly later bsed. Example: bsed on days 2, 9 and 5 keeps the day-9
            // row, and on a tie the earlier row stays.
            if(!proRoleCoopRelMap.containsKey(proRoleId)){
                proRoleCoopRelMap.put(proRoleId, proDyn);
            }
            DynamicObject keptRelation = proRoleCoopRelMap.get(proRoleId);
            Date proRoleRelOtherEffDate = keptRelation.getDate(BSED);
            if(proRoleRelOtherEffDate.before(proRoleRelEffDate)){
                proRoleCoopRelMap.put(proRoleId, proDyn);
            }
        }
        return proRoleCoopRelMap;
    }

    /**
     * 取给定日期与项目角色最新协作关系生效日期中较晚的日期
     * @param proRoleCoopLastEffDynMap 项目角色及协作角色最新日期的项目角色map(协作角色最新日期的协作关系dynamicObject)
     * @param proRoleId  项目角色id
     * @param bseDate 待比较日期
     * @return 较晚的日期
     */
    public static Date getProRoleAndCoopLastDate(Map<Long, DynamicObject> proRoleCoopLastEffDynMap, Long proRoleId,Date bseDate) {
        // An empty map, or a role with no entry, returns bseDate unchanged. Otherwise the later of
        // bseDate and the kept relation's bsed is returned.
        if(!ObjectUtils.isEmpty(proRoleCoopLastEffDynMap)){
            DynamicObject proRoleCoopDyn = proRoleCoopLastEffDynMap.get(proRoleId);
            if(proRoleCoopDyn != null){
                Date coopLastEffDate = proRoleCoopDyn.getDate(BSED);
                if(bseDate.before(coopLastEffDate)){
                    bseDate = coopLastEffDate;
                }
            }
        }
        return bseDate;
    }
}
