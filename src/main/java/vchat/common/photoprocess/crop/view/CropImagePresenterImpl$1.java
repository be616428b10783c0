package vchat.common.photoprocess.crop.view;

/**
 * Runnable posted onto the crop view; it starts the decode only once the queue reaches it.
 */
class CropImagePresenterImpl$1
        implements Runnable
{
    final CropImagePresenterImpl this$0;
    final String val$resourcePath;
    final CropImageView val$view;

    CropImagePresenterImpl$1(CropImagePresenterImpl presenter, String resourcePath, CropImageView view)
    {
        this$0 = presenter;
        val$resourcePath = resourcePath;
        val$view = view;
    }
    
    @Override
    public void run()
    {
        this$0.execNow(new CropImagePresenterImpl$1$1(this, false));
    }
}
