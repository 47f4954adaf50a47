// Stands in for the protocol library's connection-pool factory type.
package edu.tsinghua.lumaqq.qq.net;

public interface IConnectionPoolFactory {
}
