/*
 * Checks that ServiceFactory resolves IBosPositionService to a BosPositionServiceImpl and hands
 * back that same instance when asked by the interface's simple name. It also checks that asking
 * for an interface with no registered service throws a RuntimeException that names it.
 */
package kd.hrmp.hbpm.business.domain.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbpm.business.domain.service.impl.position.BosPositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

class ServiceFactoryTest {
    @Test
    void aServiceIsFoundByItsInterfaceAndShared() {
        IBosPositionService service = ServiceFactory.getService(IBosPositionService.class);

        assertInstanceOf(BosPositionServiceImpl.class, service);
        assertSame(service, ServiceFactory.getService("IBosPositionService"));
    }

    @Test
    void anUnregisteredServiceNameIsRefused() {
        // Runnable has no service registered, and the error message must carry its simple name.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(Runnable.class));
        assertTrue(e.getMessage().contains("Runnable"));
    }
}
