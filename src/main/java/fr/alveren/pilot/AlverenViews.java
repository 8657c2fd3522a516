/*
 * Draws the app's custom visuals on a Canvas: a bar-style brand mark, a tinted rounded background
 * drawable, a set of line icons chosen by a string key, and a bar chart that also carries a spoken
 * description for accessibility. The mutable static color fields act as one shared palette.
 * appearance overwrites them, and every draw method reads them when it runs rather than when the
 * object is built, so existing views only show new colors once they redraw. BRAND is final and is
 * never touched by appearance.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

final class AlverenViews {
    static final int BRAND = 0xFF26BDFF;
    /**
     * Defaults used until appearance is first called; PRIMARY is the chart fill color and is fed
     * from the palette's primary value.
     */
    static int BG = 0xFFF7F8FB, SURFACE = 0xFFFFFFFF, BORDER = 0xFFDCE1EA, TEXT = 0xFF171C29, MUTED = 0xFF596477, PRIMARY = 0xFF6550C6, TINT = 0xFFEDE9FC;
    /**
     * Replaces all seven palette fields at once; nothing here invalidates views, so a redraw must
     * be triggered separately for the change to show.
     */
    static void appearance(Appearance.Palette p) { BG=p.bg; SURFACE=p.surface; BORDER=p.border; TEXT=p.text; MUTED=p.muted; PRIMARY=p.primary; TINT=p.tint; }

    static final class BrandMark extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Purely decorative, so it is hidden from accessibility services.
         */
        BrandMark(Context c){super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}        
        protected void onDraw(Canvas c){super.onDraw(c); drawBrand(c,getWidth(),getHeight(),p);}    }

    /**
     * The width is split into 34 units, and seven bars, each 3 units wide, are placed every 5
     * units starting at unit 1, so the last one ends exactly at unit 34. Heights are percentages
     * of h, centred vertically, and the 1.5-unit radius rounds each bar's ends fully. Example:
     * w=68, h=50 gives u=2; bar 3 (60%) is 30 tall, spans y 10..40 and x 32..38.
     */
    static void drawBrand(Canvas c,float w,float h,Paint p){float u=w/34f; int[] hs={16,32,48,60,43,28,12}; p.setStyle(Paint.Style.FILL); p.setColor(BRAND); for(int i=0;i<hs.length;i++){float bh=h*hs[i]/100f; float x=(1+i*5)*u; c.drawRoundRect(x,(h-bh)/2f,x+3*u,(h+bh)/2f,1.5f*u,1.5f*u,p);}    }

    static final class AccentSurface extends Drawable {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final float d; AccentSurface(float density){d=density;}        
        /**
         * Bounds are inset by one density unit per side, so the 1dp stroke stays inside them; the
         * corners use a 16dp radius. The paint is reused, so shader and alpha are reset first, and
         * both the fill and the outline use TINT.
         */
        public void draw(Canvas c){Rect r=getBounds(); RectF f=new RectF(r.left+d,r.top+d,r.right-d,r.bottom-d); p.setShader(null); p.setAlpha(255); p.setStyle(Paint.Style.FILL); p.setColor(TINT); c.drawRoundRect(f,16*d,16*d,p); p.setStyle(Paint.Style.STROKE); p.setColor(TINT); p.setStrokeWidth(d); c.drawRoundRect(f,16*d,16*d,p);}        
        /**
         * Alpha and color filters are ignored, so this drawable always paints full TINT;
         * TRANSLUCENT is reported because the rounded corners leave pixels uncovered.
         */
        public void setAlpha(int a){} public void setColorFilter(ColorFilter cf){} public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    static final class Icon extends View {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final String k; final int color;
        /**
         * The stroke color is fixed here at construction, unlike the palette-driven views, so a
         * palette change does not recolor existing icons.
         */
        Icon(Context c,String kind,int col){super(c); k=kind; color=col; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}        
        /**
         * All shapes below use a 24x24 coordinate grid. It is scaled to the smaller side and
         * centred in the larger one: a 48x36 view gives s=1.5, a 36x36 drawing, and a 6px
         * horizontal offset. The 1.7 stroke width is in grid units, so it scales with the view.
         */
        protected void onDraw(Canvas canvas){super.onDraw(canvas); canvas.save(); float s=Math.min(getWidth(),getHeight())/24f; canvas.translate((getWidth()-24*s)/2f,(getHeight()-24*s)/2f); canvas.scale(s,s); p.setColor(color); p.setStrokeWidth(1.7f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            switch(k){
                case "headphones": canvas.drawArc(4,3,20,20,180,180,false,p); canvas.drawRoundRect(3,11,7,21,2,2,p); canvas.drawRoundRect(17,11,21,21,2,2,p); break;
                case "storage": canvas.drawRoundRect(6,2,18,22,3,3,p); line(canvas,10,18,14,18); break;
                case "howl": line(canvas,4,9,4,15); line(canvas,8,5,8,19); line(canvas,12,3,12,21); line(canvas,16,7,16,17); line(canvas,20,10,20,14); break;
                case "home": line(canvas,3,10,12,3); line(canvas,12,3,21,10); canvas.drawRoundRect(5,10,19,21,1,1,p); canvas.drawRect(10,15,14,21,p); break;
                case "chart": line(canvas,4,21,21,21); line(canvas,4,3,4,21); line(canvas,8,16,8,19); line(canvas,13,10,13,19); line(canvas,18,5,18,19); break;
                case "box": canvas.drawRect(5,3,19,21,p); canvas.drawRect(8,6,16,15,p); line(canvas,10,18,14,18); break;
                case "settings":
                    // Gear outline made of 24 points at 15-degree steps, starting straight up. The
                    // radius pattern 10,8,8,10 repeats every four points, so pairs like 3-4 and
                    // 7-8 (and 23-0) sit at radius 10, forming six flat-topped teeth.
                    Path pa=new Path(); for(int i=0;i<24;i++){double ang=Math.PI*i/12-Math.PI/2; float rr=i%4==0||i%4==3?10f:8f; float x=(float)Math.cos(ang)*rr+12,y=(float)Math.sin(ang)*rr+12; if(i==0)pa.moveTo(x,y); else pa.lineTo(x,y);} pa.close(); canvas.drawPath(pa,p); canvas.drawCircle(12,12,3,p); break;
                case "voice": canvas.drawRoundRect(4,4,20,17,4,4,p); line(canvas,8,17,7,21); line(canvas,7,21,13,17); canvas.drawCircle(9,10,.5f,p); canvas.drawCircle(15,10,.5f,p); break;
                case "dog": canvas.drawOval(8,12,16,20,p); canvas.drawOval(3,9,7,14,p); canvas.drawOval(7,3,11,9,p); canvas.drawOval(13,3,17,9,p); canvas.drawOval(17,9,21,14,p); break;
                case "sd": Path sdPath=new Path(); sdPath.moveTo(8,2); sdPath.lineTo(19,2); sdPath.lineTo(19,22); sdPath.lineTo(5,22); sdPath.lineTo(5,6); sdPath.close(); canvas.drawPath(sdPath,p); line(canvas,9,5,9,9); line(canvas,13,5,13,9); line(canvas,16,5,16,9); break;
                case "megaphone": Path m=new Path(); m.moveTo(3,9); m.lineTo(9,9); m.lineTo(19,4); m.lineTo(19,20); m.lineTo(9,15); m.lineTo(3,15); m.close(); canvas.drawPath(m,p); line(canvas,7,15,8,21); line(canvas,8,21,12,21); line(canvas,12,21,11,16); break;
                case "mic": canvas.drawRoundRect(9,2,15,14,3,3,p); canvas.drawArc(6,6,18,19,0,180,false,p); line(canvas,12,19,12,22); line(canvas,8,22,16,22); break;
                case "filter": line(canvas,4,6,20,6); line(canvas,4,12,20,12); line(canvas,4,18,20,18); canvas.drawCircle(9,6,2,p); canvas.drawCircle(15,12,2,p); canvas.drawCircle(10,18,2,p); break;
                case "trash": line(canvas,4,6,20,6); line(canvas,9,3,15,3); canvas.drawRoundRect(6,6,18,21,2,2,p); line(canvas,10,10,10,17); line(canvas,14,10,14,17); break;
                case "hammer": line(canvas,6,20,16,10); line(canvas,12,5,19,12); line(canvas,14,3,21,10); line(canvas,12,5,14,3); line(canvas,19,12,21,10); break;
                case "pause": line(canvas,8,5,8,19); line(canvas,16,5,16,19); break;
                case "bell": canvas.drawArc(6,4,18,18,180,180,false,p); line(canvas,6,10,5,18); line(canvas,18,10,19,18); line(canvas,5,18,19,18); canvas.drawArc(10,18,14,22,0,180,false,p); break;
                case "calendar": canvas.drawRoundRect(3,5,21,21,3,3,p); line(canvas,3,10,21,10); line(canvas,8,3,8,7); line(canvas,16,3,16,7); canvas.drawCircle(8,14,.7f,p); canvas.drawCircle(13,14,.7f,p); canvas.drawCircle(8,18,.7f,p); break;
                case "arrow": line(canvas,5,12,19,12); line(canvas,14,7,19,12); line(canvas,14,17,19,12); break;
                case "export": line(canvas,12,3,12,15); line(canvas,7,8,12,3); line(canvas,17,8,12,3); line(canvas,4,14,4,21); line(canvas,4,21,20,21); line(canvas,20,21,20,14); break;
                case "steps": canvas.drawOval(4,4,10,13,p); canvas.drawOval(5,15,9,18,p); canvas.drawOval(14,7,20,16,p); canvas.drawOval(15,18,19,21,p); break;
                case "shield": Path sh=new Path(); sh.moveTo(12,3); sh.lineTo(20,6); sh.lineTo(19,15); sh.quadTo(17,20,12,22); sh.quadTo(7,20,5,15); sh.lineTo(4,6); sh.close(); canvas.drawPath(sh,p); line(canvas,8,12,11,15); line(canvas,11,15,16,9); break;
                case "play": Path pl=new Path(); pl.moveTo(8,5); pl.lineTo(20,12); pl.lineTo(8,19); pl.close(); canvas.drawPath(pl,p); break;
                case "check": line(canvas,4,12,10,18); line(canvas,10,18,20,6); break;
                case "add": line(canvas,5,12,19,12); line(canvas,12,5,12,19); break;
                case "wifi": canvas.drawArc(1,4,23,23,220,100,false,p); canvas.drawArc(5,9,19,23,220,100,false,p); canvas.drawCircle(12,20,1,p); break;
                case "moon": Path mo=new Path(); mo.moveTo(20,14); mo.cubicTo(11,17,7,10,10,3); mo.cubicTo(-2,7,4,27,17,20); mo.quadTo(20,18,20,14); canvas.drawPath(mo,p); break;
                case "cloud": Path cl=new Path(); cl.moveTo(6,19); cl.cubicTo(-1,19,0,9,7,10); cl.cubicTo(7,0,21,2,20,11); cl.cubicTo(27,14,23,20,18,19); cl.close(); canvas.drawPath(cl,p); break;
                case "rooms": canvas.drawRoundRect(4,3,20,21,2,2,p); line(canvas,4,12,20,12); line(canvas,12,3,12,12); line(canvas,12,12,12,21); break;
                case "music": line(canvas,10,5,19,3); line(canvas,10,5,10,17); line(canvas,19,3,19,15); canvas.drawOval(4,16,10,20,p); canvas.drawOval(13,14,19,18,p); break;
                case "chevron": line(canvas,9,5,16,12); line(canvas,16,12,9,19); break;
                case "refresh": canvas.drawArc(4,4,20,20,40,290,false,p); line(canvas,20,4,20,10); line(canvas,14,10,20,10); break;
                case "radio": canvas.drawRoundRect(6,5,18,21,3,3,p); canvas.drawCircle(12,14,3,p); line(canvas,9,9,15,9); line(canvas,16,5,20,1); break;
                case "report": canvas.drawRoundRect(6,3,19,21,2,2,p); line(canvas,9,8,16,8); line(canvas,9,12,16,12); line(canvas,9,16,14,16); break;
                case "import": canvas.drawRoundRect(4,3,20,21,3,3,p); line(canvas,12,6,12,16); line(canvas,8,12,12,16); line(canvas,16,12,12,16); break;
                case "back": line(canvas,15,5,8,12); line(canvas,8,12,15,19); break;
                // Eight rays at 45-degree steps, each running from radius 8 to radius 10 around
                // the 4-unit core.
                case "sun": canvas.drawCircle(12,12,4,p); for(int i=0;i<8;i++){double a=Math.PI*i/4;line(canvas,12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10);} break;
                // Any unrecognised key falls back to seven vertical strokes 3 units apart with
                // heights symmetric about y=12; the middle one, 21 long, runs from 1.5 to 22.5.
                default: float[] af={5,11,16,21,16,11,5}; for(int i=0;i<7;i++) line(canvas,3+i*3,12-af[i]/2,3+i*3,12+af[i]/2);
            }
            // Undoes the translate and scale so that later drawing on the same canvas is
            // unaffected.
            canvas.restore();
        }
        void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,p);}    }

    static final class Bars extends View {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final String[] l; final int[] v; final float d;
        /**
         * Both arrays are copied, so later changes by the caller neither alter the drawing nor get
         * out of step with the description built below.
         */
        Bars(Context c,int[] value,String[] labels){super(c); v=value.clone(); l=labels.clone(); d=c.getResources().getDisplayMetrics().density;
            StringBuilder description=new StringBuilder("R\u00e9partition des \u00e9pisodes charg\u00e9s par jour");
            // Only the pairs present in both arrays are described; extra values or labels are left
            // out of the spoken text.
            for(int i=0;i<value.length&&i<labels.length;i++){description.append(". ").append(labels[i]).append(" : ").append(value[i]).append(" \u00e9pisode(s)");}
            setContentDescription(description.toString()); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);}
        /**
         * max starts at 1, so an all-zero series gives empty bars instead of dividing by zero; an
         * empty array draws nothing. Bars run from top (20dp) down to h, leaving 24dp at the
         * bottom for labels.
         */
        protected void onDraw(Canvas canvas){int max=1; for(int x:v) max=Math.max(max,x); if(v.length==0)return; float w=getWidth()/(float)v.length,h=getHeight()-24*d,top=20*d;
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            p.setTextAlign(Paint.Align.CENTER);
            // scaledDensity makes the labels follow the user's font size setting, while the layout
            // measurements use plain density.
            p.setTextSize(12*getResources().getDisplayMetrics().scaledDensity);
            // Each value gets an equal slot, with a bar 44% of the slot wide drawn over a
            // full-height BORDER track. The fill height is proportional to max: with v={2,4} and a
            // 100px track, the first fill is 50px. Zero values skip the fill, and the number sits
            // 5dp above the fill, never higher than 12dp from the top. A value with no label is
            // drawn without one.
            for(int i=0;i<v.length;i++){float cx=w*(i+.5f), bh=(h-top)*v[i]/max; p.setColor(BORDER); canvas.drawRoundRect(cx-w*.22f,top,cx+w*.22f,h,4*d,4*d,p); p.setColor(PRIMARY); if(v[i]>0)canvas.drawRoundRect(cx-w*.22f,h-bh,cx+w*.22f,h,4*d,4*d,p); p.setColor(TEXT); canvas.drawText(Integer.toString(v[i]),cx,Math.max(12*d,h-bh-5*d),p); p.setColor(MUTED); if(i<l.length) canvas.drawText(l[i],cx,getHeight()-4*d,p);}}    }
}
