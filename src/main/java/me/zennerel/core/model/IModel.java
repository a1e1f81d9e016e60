package me.zennerel.core.model;

// 数据基类
public interface IModel {
}
