/*
 * Column indexes into records, handed to MeasItem for each reading and grouped by quantity, plus
 * REC_NUM, passed with the record class when Repository is created.
 */
package jp.co.dorsazo.KEW6305;

public interface Constants {
	int REC_NUM=601;
	int COLUMN_V1=3;
	int COLUMN_V2=4;
	int COLUMN_V3=5;
	int	COLUMN_A1=6;
	int	COLUMN_A2=7;
	int	COLUMN_A3=8;
	int COLUMN_P=9;
	int COLUMN_P1=10;
	int COLUMN_P2=11;
	int COLUMN_P3=12;
	int COLUMN_PF=13;
	int COLUMN_PF1=14;
	int COLUMN_PF2=15;
	int COLUMN_PF3=16;
	int COLUMN_S=17;
	int COLUMN_S1=18;
	int COLUMN_S2=19;
	int COLUMN_S3=20;
	int COLUMN_Q=21;
	int COLUMN_Q1=22;
	int COLUMN_Q2=23;
	int COLUMN_Q3=24;
	int COLUMN_f=25;
	int COLUMN_In=26;
	int	COLUMN_WPp=99;
	int	COLUMN_WPm=103;
	int	COLUMN_WSp=111;
	int	COLUMN_WSm=115;
}
