/*
 * Holds one static listener; convertProgress passes a progress value to it when set, and
 * subclasses override onConvertProgress to receive it.
 */
package mobi.alriro.ffplayerlib.tools;

public class ConvertProgressProvider {
    private static ConvertProgressProvider PROVIDER;

    private static void convertProgress(int progress){
        if(PROVIDER!=null){
            PROVIDER.onConvertProgress(progress);
        }
    }
    public void onConvertProgress(int progress){

    }

    public static void SetProviderListener(ConvertProgressProvider provider){
        PROVIDER=provider;
    }

}
