/*
 * Thin access layer over the hbpm_positionhr entity. It is a double-checked-locking singleton
 * whose methods delegate to one shared static HRBaseServiceHelper, plus a lookup that maps
 * position ids to their boid values and logs them.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionBaseRepository {

    private static final Log LOGGER = LogFactory.getLog(PositionBaseRepository.class);

    //私有化
    private PositionBaseRepository(){
    }

    /**
     * volatile makes the double-checked locking in getInstance sound; without it another thread
     * could see a non-null reference to a not yet fully constructed object.
     */
    private static volatile PositionBaseRepository instance = null;

    public static PositionBaseRepository getInstance(){
        if (instance == null){
            synchronized (PositionBaseRepository.class) {
                if (instance == null) {
                    instance = new PositionBaseRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by every call and every instance, so all methods read the same
     * hbpm_positionhr entity.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    public DynamicObject queryOne(String fields, Object id){
        return SERVICE_HELPER.queryOne(fields,id);
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters){
        return SERVICE_HELPER.query(fields, qFilters);
    }

    public List<Long> queryBoidsByIds(List<Long> positionIds){
        QFilter qFilter = new QFilter("id","in",positionIds);
        DynamicObject[] positionBoIdsDy = SERVICE_HELPER.query("boid", new QFilter[]{qFilter});
        // The order follows the query result, not positionIds, and ids with no row drop out, so
        // the list can be shorter than the input.
        List<Long> positionBoIds = Arrays.stream(positionBoIdsDy)
                .map(position -> position.getLong("boid"))
                .collect(Collectors.toList());
        LOGGER.info("positionBoids : {}",positionBoIds.toString());
        return positionBoIds;
    }

}
