package com.eg.jb.mbeans;

import org.jboss.system.ServiceMBean;

/**
 * The standard MBean interface of the collector service. JBoss calls create, start, stop and
 * destroy through it.
 */
public interface EgJBossDataCollectorMBean extends ServiceMBean {
}
