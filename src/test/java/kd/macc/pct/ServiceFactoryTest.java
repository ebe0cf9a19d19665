/*
 * Checks that ServiceFactory hands out one instance per service: a lookup by interface gives the
 * expected implementation class, a lookup by the interface's simple name gives that same object,
 * and an unregistered name fails with a runtime exception.
 */
package kd.macc.pct;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.pct.mservice.CostCenterAllocServiceImpl;
import kd.macc.pct.mservice.PctMatAllocServiceImpl;
import kd.macc.pct.mservice.api.CostCenterAllocService;
import kd.macc.pct.mservice.api.PctMatAllocService;
import kd.macc.pct.servicehelper.ServiceFactory;

class ServiceFactoryTest {

    @Test
    void servicesByInterfaceAndByNameAreOneSingletonEach() {
        PctMatAllocService matService = ServiceFactory.getService(PctMatAllocService.class);
        CostCenterAllocService costCenterService = ServiceFactory.getService(CostCenterAllocService.class);
        assertTrue(matService instanceof PctMatAllocServiceImpl);
        assertTrue(costCenterService instanceof CostCenterAllocServiceImpl);
        // assertSame compares references, so this passes only if the lookup by name gives the very
        // object the lookup by interface gave, not just an equal one.
        assertSame(matService, ServiceFactory.getService("PctMatAllocService"));
        assertSame(costCenterService, ServiceFactory.getService("CostCenterAllocService"));
        // assertThrows accepts any subclass of RuntimeException, so this passes whatever unchecked
        // exception the factory raises for the unknown name.
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("UnknownService"));
    }
}
