/*
 * Stand-in: a generic MBean of the JBoss stand-in server. It stands for one of JBoss's own
 * MBeans (an EJB, a JMS destination, a connection pool, a service), reporting the given class
 * name, the given attributes and the given answers to named operations.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

public class StandInMBean implements DynamicMBean {
	private final String className;
	private final Map<String, Object> attributes;
	private final Map<String, Object> operations;

	public StandInMBean(String className, Map<String, Object> attributes, Map<String, Object> operations) {
		this.className = className;
		this.attributes = attributes;
		this.operations = operations;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException {
		if (!attributes.containsKey(name)) {
			throw new AttributeNotFoundException(name);
		}
		return attributes.get(name);
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		getAttribute(attribute.getName());
		attributes.put(attribute.getName(), attribute.getValue());
	}

	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			if (attributes.containsKey(name)) {
				list.add(new Attribute(name, attributes.get(name)));
			}
		}
		return list;
	}

	public AttributeList setAttributes(AttributeList list) {
		// Sets nothing and returns an empty list, whereas a JBoss MBean applies the attributes and
		// lists those it set.
		return new AttributeList();
	}

	public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException {
		if (!operations.containsKey(operation)) {
			throw new ReflectionException(new NoSuchMethodException(operation));
		}
		// Returns the registered answer whatever the arguments, whereas a JBoss operation computes
		// its result from them.
		return operations.get(operation);
	}

	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attributeInfo = new ArrayList<MBeanAttributeInfo>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String type = entry.getValue() == null ? "java.lang.Object" : entry.getValue().getClass().getName();
			attributeInfo.add(new MBeanAttributeInfo(entry.getKey(), type, entry.getKey(), true, true, false));
		}
		List<MBeanOperationInfo> operationInfo = new ArrayList<MBeanOperationInfo>();
		for (Map.Entry<String, Object> entry : operations.entrySet()) {
			String type = entry.getValue() == null ? "void" : entry.getValue().getClass().getName();
			operationInfo.add(new MBeanOperationInfo(entry.getKey(), entry.getKey(), new MBeanParameterInfo[0], type, MBeanOperationInfo.INFO));
		}
		return new MBeanInfo(className, "stand-in for " + className, attributeInfo.toArray(new MBeanAttributeInfo[0]),
				null, operationInfo.toArray(new MBeanOperationInfo[0]), null);
	}
}
