/*
 * Creates JavaPOS service instances by reflection. The class named by the entry's serviceClass
 * property is loaded and built with its public no-argument constructor. It is then given the
 * JposEntry through DeviceService so it can read its own configuration.
 */
package com.belnonex.jpos.cashdrawer;

import com.belnonex.jpos.DeviceService;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class FujitsuJposServiceInstanceFactory implements JposServiceInstanceFactory {
    public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
        // A missing property fails with JPOS_E_NOSERVICE before any class is loaded.
        if(!jposEntry.hasPropertyWithName("serviceClass")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
        }
        JposServiceInstance serviceInstance = null;
        try {
            String serviceClassName = (String)jposEntry.getPropertyValue("serviceClass");
            Class serviceClass = Class.forName(serviceClassName);
            Class[] params = new Class[0];
            Constructor ctor = serviceClass.getConstructor(params);
            serviceInstance = (JposServiceInstance)ctor.newInstance(params);
            //
            // Pass jposEntry to the service instance
            //
            DeviceService deviceService = (DeviceService)serviceInstance;
            deviceService.setJposEntry(jposEntry);
        }
        catch(Exception e) {
            // Any failure becomes JPOS_E_NOSERVICE with the original exception as its cause, for
            // example an unknown class, no public no-argument constructor, or a class that is not
            // a JposServiceInstance and DeviceService.
            e.printStackTrace();
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance", e);
        }
        return serviceInstance;
    }
}
