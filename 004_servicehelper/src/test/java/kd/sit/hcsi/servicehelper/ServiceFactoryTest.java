/*
 * Checks that ServiceFactory.getService maps an interface name to its implementation, returns one
 * instance per name on repeated calls, and fails with a RuntimeException for an unmapped name.
 */
package kd.sit.hcsi.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {

    @Test
    void unknownServiceNameFailsWithLocalizedMessage() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        // The message is the requested name followed directly by fixed localized text.
        assertEquals("INoSuchService对应的服务实现未找到", e.getMessage());
    }

    @Test
    void mappedNameGivesTheSameInstanceOnEveryCall() {
        Object files = ServiceFactory.getService("ISinsurFileService");
        assertEquals("kd.sit.hcsi.mservice.file.SinsurFileService", files.getClass().getName());
        // assertSame requires the identical object, not just an equal one.
        assertSame(files, ServiceFactory.getService("ISinsurFileService"));
        Object results = ServiceFactory.getService("ICalResultService");
        assertEquals("kd.sit.hcsi.mservice.calresult.CalResultService", results.getClass().getName());
        assertSame(results, ServiceFactory.getService("ICalResultService"));
    }
}
