/*
 * Declares thirty-one static char arrays with no methods or logic, reachable by any class in the
 * same package through the class name and field name.
 */
package com.obrovex.formats;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but every field is
 * static, so an instance would hold nothing.
 */
public class CP949Data80 {
     /**
      * Final fixes only the array reference; because Java arrays are mutable, package code could
      * still overwrite elements.
      */
     final static char data_81_41_FE[] = {
};         
     final static char data_82_41_FE[] = {
};         
     final static char data_83_41_FE[] = {
};         
     final static char data_84_41_FE[] = {
};         
     final static char data_85_41_FE[] = {
};         
     final static char data_86_41_FE[] = {
};         
     final static char data_87_41_FE[] = {
};         
     final static char data_88_41_FE[] = {
};         
     final static char data_89_41_FE[] = {
};         
     final static char data_8A_41_FE[] = {
};         
     final static char data_8B_41_FE[] = {
};         
     final static char data_8C_41_FE[] = {
};         
     final static char data_8D_41_FE[] = {
};         
     final static char data_8E_41_FE[] = {
};         
     final static char data_8F_41_FE[] = {
};         
     final static char data_90_41_FE[] = {
};         
     final static char data_91_41_FE[] = {
};         
     final static char data_92_41_FE[] = {
};         
     final static char data_93_41_FE[] = {
};         
     final static char data_94_41_FE[] = {
};         
     final static char data_95_41_FE[] = {
};         
     final static char data_96_41_FE[] = {
};         
     final static char data_97_41_FE[] = {
};         
     final static char data_98_41_FE[] = {
};         
     final static char data_99_41_FE[] = {
};         
     final static char data_9A_41_FE[] = {
};         
     final static char data_9B_41_FE[] = {
};         
     final static char data_9C_41_FE[] = {
};         
     final static char data_9D_41_FE[] = {
};         
     final static char data_9E_41_FE[] = {
};         
     /**
      * Field names step by one in hexadecimal, through 8A to 8F and 9A to 9F.
      */
     final static char data_9F_41_FE[] = {
};         
}
