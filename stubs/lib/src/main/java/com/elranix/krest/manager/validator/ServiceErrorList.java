/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.manager.validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ServiceErrorList implements Iterable<ServiceError> {
    private List<ServiceError> serviceErrorList = new ArrayList<ServiceError>();

    public List<ServiceError> getServiceErrorList() { return serviceErrorList; }
    public void setServiceErrorList(List<ServiceError> serviceErrorList) { this.serviceErrorList = serviceErrorList; }

    public void add(ServiceError error) {
        serviceErrorList.add(error);
    }

    @JsonIgnore
    @Override
    public Iterator<ServiceError> iterator() {
        return serviceErrorList.iterator();
    }
}
