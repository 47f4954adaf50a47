// Stands in for the protocol library's PortGateFactory.
package edu.tsinghua.lumaqq.qq.net;

public class PortGateFactory implements IConnectionPoolFactory {
}
