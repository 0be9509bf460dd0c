package com.weldetec.util;

/**
 * Face measures in pixels after scaling to the display width; showphoto compares two of these.
 */
public class body_fuqixiang {
    public  double l1;//脸部轮廓宽度：00号点到014号点
    public  double l2;//脸部轮廓宽度：01号点到013号点
    public  double l3;//脸部轮廓宽度：02号点到012号点
    public  double l4;//脸部轮廓宽度：03号点到011号点
    public  double l5;//脸部轮廓宽度：04号点到010号点
    public  double l6;//脸部轮廓宽度：05号点到09号点
    public  double l7;//脸部轮廓宽度：06号点到08号点
	public  double nose_chang; //鼻子长度
	public  double zui_kuan; // 嘴宽度
	public  double eye_nei_corner;// 眼角距离
	public  double nose_kuan; // 鼻子宽度
	public  double lian_gao; //脸长
	public double xiaba_gao; //下巴高度


}
