#NAME "Sample JA-EN"
#INDEX_LANGUAGE "Japanese"
#CONTENTS_LANGUAGE "English"

日本
にほん
	[m1][c blue]日本[/c] [b]にほん[/b][/m]
	[m2][trn]Japan[/trn][/m]
	[m2]see also [ref]日本人[/ref][/m]
日本人
にほんじん
	[m1][c blue]日本人[/c] [b]にほんじん[/b][/m]
	[m2][trn]Japanese person[/trn][/m]
本
ほん
	[m1][c blue]本[/c] [b]ほん[/b][/m]
	[m2][trn]book[/trn][/m]
日
ひ
	[m1][c blue]日[/c] [b]ひ[/b][/m]
	[m2][trn]day; sun[/trn][/m]
月
つき
	[m1][c blue]月[/c] [b]つき[/b][/m]
	[m2][trn]moon; month[/trn][/m]
一
いち
	[m1][c blue]一[/c] [b]いち[/b][/m]
	[m2][trn]one[/trn][/m]
二
に
	[m1][c blue]二[/c] [b]に[/b][/m]
	[m2][trn]two[/trn][/m]
三
さん
	[m1][c blue]三[/c] [b]さん[/b][/m]
	[m2][trn]three[/trn][/m]
一つ
ひとつ
	[m1][c blue]一つ[/c] [b]ひとつ[/b][/m]
	[m2][trn]one (thing)[/trn][/m]
人
ひと
	[m1][c blue]人[/c] [b]ひと[/b][/m]
	[m2][trn]person[/trn][/m]
人口
じんこう
	[m1][c blue]人口[/c] [b]じんこう[/b][/m]
	[m2][trn]population[/trn][/m]
口
くち
	[m1][c blue]口[/c] [b]くち[/b][/m]
	[m2][trn]mouth[/trn][/m]
入口
いりぐち
	[m1][c blue]入口[/c] [b]いりぐち[/b][/m]
	[m2][trn]entrance[/trn][/m]
出口
でぐち
	[m1][c blue]出口[/c] [b]でぐち[/b][/m]
	[m2][trn]exit[/trn][/m]
入る
はいる
	[m1][c blue]入る[/c] [b]はいる[/b][/m]
	[m2][trn]to enter[/trn][/m]
入れる
いれる
	[m1][c blue]入れる[/c] [b]いれる[/b][/m]
	[m2][trn]to put in[/trn][/m]
出る
でる
	[m1][c blue]出る[/c] [b]でる[/b][/m]
	[m2][trn]to go out[/trn][/m]
出す
だす
	[m1][c blue]出す[/c] [b]だす[/b][/m]
	[m2][trn]to take out[/trn][/m]
山
やま
	[m1][c blue]山[/c] [b]やま[/b][/m]
	[m2][trn]mountain[/trn][/m]
火山
かざん
	[m1][c blue]火山[/c] [b]かざん[/b][/m]
	[m2][trn]volcano[/trn][/m]
山田
やまだ
	[m1][c blue]山田[/c] [b]やまだ[/b][/m]
	[m2][trn]Yamada (a surname)[/trn][/m]
川
かわ
	[m1][c blue]川[/c] [b]かわ[/b][/m]
	[m2][trn]river[/trn][/m]
木
き
	[m1][c blue]木[/c] [b]き[/b][/m]
	[m2][trn]tree[/trn][/m]
火
ひ
	[m1][c blue]火[/c] [b]ひ[/b][/m]
	[m2][trn]fire[/trn][/m]
水
みず
	[m1][c blue]水[/c] [b]みず[/b][/m]
	[m2][trn]water[/trn][/m]
大きい
おおきい
	[m1][c blue]大きい[/c] [b]おおきい[/b][/m]
	[m2][trn]big[/trn][/m]
大切
たいせつ
	[m1][c blue]大切[/c] [b]たいせつ[/b][/m]
	[m2][trn]important[/trn][/m]
小さい
ちいさい
	[m1][c blue]小さい[/c] [b]ちいさい[/b][/m]
	[m2][trn]small[/trn][/m]
上
うえ
	[m1][c blue]上[/c] [b]うえ[/b][/m]
	[m2][trn]above[/trn][/m]
上手
じょうず
	[m1][c blue]上手[/c] [b]じょうず[/b][/m]
	[m2][trn]skilful[/trn][/m]
下
した
	[m1][c blue]下[/c] [b]した[/b][/m]
	[m2][trn]below[/trn][/m]
下手
へた
	[m1][c blue]下手[/c] [b]へた[/b][/m]
	[m2][trn]unskilful[/trn][/m]
中
なか
	[m1][c blue]中[/c] [b]なか[/b][/m]
	[m2][trn]inside[/trn][/m]
子
こ
	[m1][c blue]子[/c] [b]こ[/b][/m]
	[m2][trn]child[/trn][/m]
女
おんな
	[m1][c blue]女[/c] [b]おんな[/b][/m]
	[m2][trn]woman[/trn][/m]
王
おう
	[m1][c blue]王[/c] [b]おう[/b][/m]
	[m2][trn]king[/trn][/m]
王子
おうじ
	[m1][c blue]王子[/c] [b]おうじ[/b][/m]
	[m2][trn]prince[/trn][/m]
手
て
	[m1][c blue]手[/c] [b]て[/b][/m]
	[m2][trn]hand[/trn][/m]
目
め
	[m1][c blue]目[/c] [b]め[/b][/m]
	[m2][trn]eye[/trn][/m]
土
つち
	[m1][c blue]土[/c] [b]つち[/b][/m]
	[m2][trn]soil[/trn][/m]
田
た
	[m1][c blue]田[/c] [b]た[/b][/m]
	[m2][trn]rice field[/trn][/m]
力
ちから
	[m1][c blue]力[/c] [b]ちから[/b][/m]
	[m2][trn]power[/trn][/m]
生きる
いきる
	[m1][c blue]生きる[/c] [b]いきる[/b][/m]
	[m2][trn]to live[/trn][/m]
生まれる
うまれる
	[m1][c blue]生まれる[/c] [b]うまれる[/b][/m]
	[m2][trn]to be born[/trn][/m]
先生
せんせい
	[m1][c blue]先生[/c] [b]せんせい[/b][/m]
	[m2][trn]teacher[/trn][/m]
円
えん
	[m1][c blue]円[/c] [b]えん[/b][/m]
	[m2][trn]yen; circle[/trn][/m]
月日
つきひ
	[m1][c blue]月日[/c] [b]つきひ[/b][/m]
	[m2][trn]time; days[/trn][/m]
白い
しろい
	[m1][c blue]白い[/c] [b]しろい[/b][/m]
	[m2][trn]white[/trn][/m]
テレビ
	[m1][b]テレビ[/b][/m]
	[m2][trn]television[/trn][/m]
カメラ
	[m1][b]カメラ[/b][/m]
	[m2][trn]camera[/trn][/m]
ノート
	[m1][b]ノート[/b][/m]
	[m2][trn]notebook[/trn][/m]
パン
	[m1][b]パン[/b][/m]
	[m2][trn]bread[/trn][/m]
ペン
	[m1][b]ペン[/b][/m]
	[m2][trn]pen[/trn][/m]
ゲーム
	[m1][b]ゲーム[/b][/m]
	[m2][trn]game[/trn][/m]
コピー
	[m1][b]コピー[/b][/m]
	[m2][trn]copy[/trn][/m]
ニュース
	[m1][b]ニュース[/b][/m]
	[m2][trn]news[/trn][/m]
チーム
	[m1][b]チーム[/b][/m]
	[m2][trn]team[/trn][/m]
