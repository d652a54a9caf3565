package kd.hrmp.hbpm.business.domain.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {
    @Test
    void anUnregisteredServiceNameIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(Runnable.class));
        assertTrue(e.getMessage().contains("Runnable"));
    }
}
