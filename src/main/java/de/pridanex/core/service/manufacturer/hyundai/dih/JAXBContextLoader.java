/*
 * Builds one JAXBContext for the given classes on first use and creates a new marshaller or
 * unmarshaller from it on every call, so callers never share one.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

/**
 * Builds its JAXBContext on first use and hands out a new marshaller or unmarshaller per call,
 * since those are not thread-safe.
 */
public class JAXBContextLoader {

    private final Class<?>[] classes;
    private JAXBContext context;

    public JAXBContextLoader(Class<?>... classes) {
        this.classes = classes;
    }

    public Marshaller createMarshaller(boolean formatted) throws JAXBException {
        Marshaller marshaller = getContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
        return marshaller;
    }

    public Unmarshaller createUnmarshaller() throws JAXBException {
        return getContext().createUnmarshaller();
    }

    /**
     * synchronized so that concurrent first calls build the context only once; later calls still
     * take the lock but only read the field. A failed build leaves context null, so the next call
     * tries again.
     */
    private synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(classes);
        }
        return context;
    }
}
